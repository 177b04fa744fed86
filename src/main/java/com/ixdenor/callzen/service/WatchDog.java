/*
 * Keeps ResourceManager started: a background thread begun in onCreate calls startService for it
 * at once and then every INTERVAL seconds. onDestroy interrupts the thread, which ends its loop.
 */
package com.ixdenor.callzen.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class WatchDog extends Service {
	/**
	 * In seconds, as passed to TimeUnit.SECONDS, so 3600 gives one hour between checks.
	 */
	private static final long INTERVAL = 3600;

	private String LOGTAG = "WatchDog";

	private Handler handler;

	private Thread task;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOGTAG, "onCreate");
		handler = new Handler();
		task = new Thread(new Task());
		task.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOGTAG, "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(LOGTAG, "onStart");
	}

	@Override
	public void onDestroy() {
		Log.i(LOGTAG, "onDestroy");
		task.interrupt();
	}

	class Task implements Runnable {
		@Override
		public void run() {
			do {
				Log.i(LOGTAG, "** WatchDog - Checking **");
				// If ResourceManager is already running, this only delivers another start command;
				// otherwise it is created and its download worker starts.
				startService(new Intent(WatchDog.this, ResourceManager.class));
				try {
					TimeUnit.SECONDS.sleep(INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt comes only from onDestroy and ends the loop.
					e.printStackTrace();
					return;
				}
			} while (true);
		}
	}

    /**
     * Compares svc's class name with each running service that ActivityManager reports, and
     * returns true on the first match.
     */
    private boolean isServiceRunning(Class svc) {
       ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
       for (ActivityManager.RunningServiceInfo service : 
               manager.getRunningServices(Integer.MAX_VALUE)) {
          if (svc.getName().equals(service.service.getClassName())){   
             return true;
          }
       }
       return false;
    }        
}
