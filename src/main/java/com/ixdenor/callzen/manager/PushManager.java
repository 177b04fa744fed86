/*
 * A BroadcastReceiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package com.ixdenor.callzen.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushManager  extends BroadcastReceiver {
    public static final String LOGTAG = "PushManager";

    public PushManager() {

  }

    @Override
    public void onReceive(Context context, Intent data) {
    }
}
