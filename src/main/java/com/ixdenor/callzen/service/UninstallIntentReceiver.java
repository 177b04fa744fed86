/*
 * Records an UNINSTALL stat through StatHelper when a broadcast's PACKAGES extra names this app's
 * own package, once for each matching entry. A missing array and null entries are skipped.
 */
package com.ixdenor.callzen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.stat.StatHelper;

public class UninstallIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UNINSTALL", "get intent");
		String[] uninstallerPackages = intent.getStringArrayExtra("android.intent.extra.PACKAGES");
		if (uninstallerPackages != null) {
			Log.d("UNINSTALL", "get packages");
			for (String packageName : uninstallerPackages) {
				Log.d("UNINSTALL", "package = " + packageName);				
				// Compares against the package name of CallZen.context, so that context must be
				// set before a broadcast arrives.
				if (packageName != null && packageName.equals(CallZen.context.getPackageName()))
				{
					Log.d("UNINSTALL", "matched");
					StatHelper.put(StatHelper.UNINSTALL,"","");
				}				
			}
		}		
	}
}
