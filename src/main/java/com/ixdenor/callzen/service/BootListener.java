/*
 * Accepts a broadcast and ignores it, because its onReceive body is empty.
 */
package com.ixdenor.callzen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
