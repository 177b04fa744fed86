/*
 * Downloads image resources by ID in the background. Any code can queue an ID through the static
 * put, which blocks while 100 IDs are waiting. The single worker thread started in onCreate takes
 * the IDs in order and saves each one as a PNG in the app's private image directory, unless the
 * file already exists. A failed download deletes the partial file and puts the ID back at the tail
 * of the queue, and onDestroy interrupts the worker, which then ends.
 */
package com.ixdenor.callzen.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ResourceManager extends Service {

	private    static String LOGTAG = "ResourceManager";
	
	/**
	 * Local binder whose getService hands bound clients this same service instance.
	 */
	private     final IBinder mBinder       = new RmBinder();
	/**
	 * Static, so IDs queued while the service is stopped wait here until a worker is running.
	 */
	private static BlockingQueue<String> BQ = new ArrayBlockingQueue<String>(100);
	private SharedPreferences sharedPrefs;
	private Thread worker;

	
	public class RmBinder extends Binder {
		public ResourceManager getService() {
			Log.i(LOGTAG, "Binder");
			return ResourceManager.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(LOGTAG, "onBind");
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOGTAG, "onCreate");
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		worker = new Thread(new QueueWorker());
		worker.start();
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
		worker.interrupt();
	}
	
	/*
	 * Static function for accsess to the Blocking Queue.
	 * ThreadSafe
	 */
	public static boolean isEmpty() {
		return BQ.isEmpty();
	}
	
	public static int size() {
		return BQ.size();
	}
	
	public static void put(String res_id) {
		try {
			Log.i(LOGTAG, "Put " + res_id + " to queue");
			// Blocks while the queue is full; if interrupted, the ID is logged and dropped.
			BQ.put(res_id);
		} catch (InterruptedException e) {
			Log.i(LOGTAG, "Error, ResourceManager got interupted while adding res_id(" + res_id + ") to queue.");
		}		
	}

	/*
	 * Class responsible for get data from Blocking Queue
	 */
	class QueueWorker implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					String res_id = BQ.take();
					File picture = null; 
					try {
						Log.i(LOGTAG, "Start download on resource id = " + res_id);
						// For res_id 42 the file is <image dir>/42.png, and its presence is the
						// only cache check.
						picture = new File(getApplicationContext().getDir("image", MODE_PRIVATE) + "/" + res_id + ".png");
						if (!picture.exists()) {
							new ServerHandler(CallZen.context);
							// The device manufacturer and model are URL-encoded as UTF-8, while
							// res_id is appended as given.
							String url		= ServerHandler.API_ADDRESS + 
									"index.php?action=Resource&googleid=&language=local" + 
									"&manufacturer="	+ URLEncoder.encode(Build.MANUFACTURER, "utf-8") +
									"&model="			+ URLEncoder.encode(Build.MODEL, "utf-8") + 
									"&rid="				+ res_id;
							URLConnection con	= new URL(url).openConnection();
							// A read stalling past 5 s or a connect past 10 s throws, which lands
							// in the catch below and requeues the ID.
							con.setReadTimeout(5000 /* milliseconds */);
							con.setConnectTimeout(10000 /* milliseconds */);
							InputStream in		= con.getInputStream();
							BufferedInputStream buf = new BufferedInputStream(in, 5*1024);
							picture.createNewFile();
							FileOutputStream fos = new FileOutputStream(picture);
							byte[] data 		= new byte[5*1024]; //5kB blocks
							int readBytes = 0; 
							// Copies in 5 kB blocks until read returns -1 at the end of the
							// stream.
							while((readBytes = buf.read(data)) != -1) {
								fos.write(data, 0, readBytes);
							}
							fos.flush();
							fos.close();
							buf.close();
						} else {
							Log.i(LOGTAG, "Download cancel. Already downloaded (" + res_id + ")");								
						}
					} catch (Exception e) {
						ExceptionHandler.Log(e, "[Download Error. (" + res_id + ")]");
						Log.i(LOGTAG, "Download Error. (" + res_id + ")");
						// A file cut short is removed, or the retry would take it as downloaded.
						if (picture != null) picture.delete();
						// Goes to the tail, so IDs behind it are tried first; there is no limit on
						// retries.
						BQ.put(res_id); // return to queue
					}
					// Logged after every ID, whether it was downloaded, found on disk or requeued.
					Log.i(LOGTAG, "Download Ended. (" + res_id + ")");
				} catch (InterruptedException e) {
					Log.i(LOGTAG, "Error, ResourceManager got interupted.");
					// sleep 30sec
					try {
						// An interrupt comes only from onDestroy: the worker waits 30 seconds, then
						// ends.
						TimeUnit.SECONDS.sleep(30);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					return;
				}
			}
		}
	}
}
