/*
 * Watches the call state from a sticky service. For an outgoing call to a number stored in
 * PortalDB, it hangs the call up and opens TreeActivity with that contact's details. A receiver
 * registered in onCreate stores the dialled number and sets CATCH_FLAG, and the StateListener
 * attached in onStartCommand reads them on OFFHOOK. After a call is dropped, the flags step
 * through OFFHOOK, IDLE, OFFHOOK and IDLE: the second OFFHOOK stamps a start time, and the last
 * IDLE stamps an end time and resets.
 */
package com.ixdenor.callzen.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.android.internal.telephony.ITelephony;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.TreeActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Internet;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MyPhoneStateListener extends Service{
	private static final String LOGTAG = "MyPhoneStateListener";
	
	private View MainView;
	private StateListener phoneStateListener;
	private TelephonyManager telephonymanager;
	private String  lastCallStartTime;
	private String  lastCallEndTime;
	
	IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
	
	
	/**
	 * Set by OutGoingCallReceiver when a number is dialled and cleared by reset; the OFFHOOK
	 * handler looks the number up only while this is true.
	 */
	public boolean CATCH_FLAG;
	/**
	 * Number passed to the most recent onCallStateChanged, written through parent on every state
	 * change.
	 */
	public String  cur_pn;
	
	/**
	 * Static, so setPostCall works without an instance; it is read only in the IDLE branch that
	 * ends a tracked sequence.
	 */
	private static boolean postCall      = false;
	/**
	 * Phase flags of a dropped call: OFFHOOK1 is set after the drop, IDLE1 after the first IDLE,
	 * and OFFHOOK2 after the next OFFHOOK. reset clears all three.
	 */
	public  boolean OFFHOOK1_FLAG        = false;
	public  boolean OFFHOOK2_FLAG        = false;
	public  boolean IDLE1_FLAG           = false;
	private   String  out_going_number;
	

	public static void setPostCall(boolean b) {
		postCall = b;
	}
	
	
	/*
	 * create singleton    
	 */
	private static MyPhoneStateListener Instance;
	public static MyPhoneStateListener getInstance() {
		return Instance;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOGTAG, "onCreate");
		// Registered here and unregistered in onDestroy, so the dialled number is captured for as
		// long as the service lives.
		registerReceiver(OutGoingCallReceiver, intentFilter);
		Instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, but InitListener builds and attaches a listener only when
		// none exists yet.
		InitListener();
		Log.i(LOGTAG, "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(LOGTAG, "onStart");
	}

	
	@Override
	public void onDestroy() {
		unregisterReceiver(OutGoingCallReceiver);
		StopListener();
		phoneStateListener = null;
		telephonymanager = null;
		Log.i(LOGTAG, "onDestroy");
	}
	
	
	
	
	class StateListener extends PhoneStateListener{
		
		private MyPhoneStateListener parent;
		
		public void setParent(MyPhoneStateListener parent) {
			this.parent = parent;
		}

		/**
		 * Drives the interception state machine; the flags, not the previous state, decide what
		 * each IDLE or OFFHOOK means.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			Log.i(LOGTAG, "onCallStateChanged");
			parent.cur_pn = incomingNumber;

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(LOGTAG, "CALL_STATE_IDLE");
					// An IDLE before any drop is ignored. With OFFHOOK1 alone it sets IDLE1; with
					// OFFHOOK2 as well it stamps the end time and clears all flags.
					if (OFFHOOK1_FLAG){
						if (OFFHOOK2_FLAG){
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
							lastCallEndTime = format.format(new Date());
							

							reset();
							
							if(postCall) {
							}
						}
						else IDLE1_FLAG   = true;
					}
						break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(LOGTAG, "CALL_STATE_OFFHOOK");
					// After a drop, a later OFFHOOK counts only once IDLE1 is set, and then it
					// stamps the start time that getLastCallStart returns.
					if (OFFHOOK1_FLAG){
						Log.i(LOGTAG, "OFFHOOK1_FLAG is true");
						ExceptionHandler.Log(null, "can detect off hook");// log
						if (IDLE1_FLAG){
							Log.i(LOGTAG, "IDLE1_FLAG is true");
							OFFHOOK2_FLAG = true;
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
							lastCallStartTime = format.format(new Date());
						}
					} 
					else 
					{
						// Without a network the call goes through untouched, and the user is told
						// only if the dialled number is in PortalDB.
						if(!Internet.isNetworkOnline(getApplicationContext())){
							Log.i(LOGTAG, "No internet");
							parent.reset();
							// no outgoing number is known when an incoming call is answered
							if (out_going_number != null) {
								// Spaces are removed before the lookup, so "012 345" is searched
								// as "012345".
								Row dbrow = PortalDB.getInstance().byPhoneNumber(out_going_number.replaceAll(" ", ""));
								if (dbrow != null)
									com.ixdenor.callzen.util.Error.Notification(getApplicationContext(), "No internet connection. Call is not interupted.");
							}
							break;
						}
						else {
							// When no outgoing number was captured, as with an answered incoming
							// call, the flags are just cleared.
							if(!CATCH_FLAG){
								reset();
								break;
							} else {
								Row dbrow = PortalDB.getInstance().byPhoneNumber(out_going_number.replaceAll(" ", ""));
								if(dbrow != null )
								{
									Log.i("Search DB", "Found");
									// The call is hung up first and OFFHOOK1 is set after it, so
									// the IDLE caused by the hang-up is tracked as IDLE1.
									dropCall();
																
									OFFHOOK1_FLAG  = true;
									
									Intent intent = new Intent();
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.setClass(getApplicationContext(),com.ixdenor.callzen.activity.TreeActivity.class);
									
									intent.putExtra("number", out_going_number);
									intent.putExtra("xmlid", dbrow.getXMLID());
									intent.putExtra("imgid", dbrow.getImage());
									intent.putExtra("gimgid", dbrow.getGroupIMG());
									intent.putExtra("name", dbrow.getName());
									intent.putExtra("xmlid", dbrow.getXMLID());
									List<String> groupIndexs	= Arrays.asList(CallZen.getAppContext().getResources().getStringArray(R.array.group_indexs));
									TypedArray groupHeaderResIds	= CallZen.getAppContext().getResources().obtainTypedArray(R.array.group_header_images);
									// The position of the group image name in group_indexs picks
									// the header from group_header_images, so the two arrays must
									// stay in the same order. A name not listed gets 0, no image.
									int gRes = groupIndexs.contains(dbrow.getGroupIMG()) ? groupHeaderResIds.getResourceId(groupIndexs.indexOf(dbrow.getGroupIMG()), -1) : 0;
									groupHeaderResIds.recycle();
									intent.putExtra("gResId", gRes);
									
									client n = new client();
									n.number 		= out_going_number;
									n.xml_id 		= dbrow.getXMLID();
									n.image 		= dbrow.getImage();
									n.group_img 	= dbrow.getGroupIMG();
									n.name 			= dbrow.getName();
									n.enname 		= dbrow.getEnName();
									intent.putExtra("client", new Gson().toJson(n));
									
									// Started from the service context, which is why
									// FLAG_ACTIVITY_NEW_TASK is set.
									startActivity(intent);
								}
							}
						}
					}
						break;
			}
		}
	}
	BroadcastReceiver OutGoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {        	
            Log.i("Broadcast","------this line must happen before offhook1-----------------");
            // Stores the dialled number from the broadcast; the OFFHOOK branch relies on this
            // having run earlier for the same call.
            out_going_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            CATCH_FLAG       =true;
        }
    };
          
    
	public void StartListener() 
	{
		telephonymanager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.i(LOGTAG, "StartListener");
	}
	  
	public void StopListener()
	{
		telephonymanager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);   // StopServiceListener
		Log.i(LOGTAG, "StopListener");
	}
	
	private void InitListener()
	{
        if (phoneStateListener == null) {
        	phoneStateListener = new StateListener();
        	phoneStateListener.setParent(this);
        	telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	StartListener();
			Log.i(LOGTAG, "InitListener");
        }
	}
	
	/**
	 * Called at the end of a tracked sequence and when an OFFHOOK is skipped for lack of network
	 * or of a captured number, so the next call starts with all four flags false.
	 */
	public void reset(){
		OFFHOOK1_FLAG  = false;
		OFFHOOK2_FLAG  = false;
		IDLE1_FLAG     = false;
		CATCH_FLAG     = false;
		Log.i(LOGTAG, "reset");
	}
	
	/**
	 * Checks the mobile network first and then Wi-Fi, and returns true if either is in the
	 * CONNECTED state; any exception is logged and gives false.
	 */
	public boolean isNetworkOnline() {
	    boolean status = false;
	    try{
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	            status= true;
	        }else {
	            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
	                status= true;
	        }
	    }catch(Exception e){
	    	ExceptionHandler.Log(e, "[MyPhoneStateListener:isNetworkOnline()]");
	        e.printStackTrace();  
	        return false;
	    }
	    return status;
	}
	
	/**
	 * Ends the active call by calling the hidden getITelephony, found by reflection on the
	 * TelephonyManager's runtime class. Failures, including a missing method, are logged and
	 * swallowed, so the call can stay up while TreeActivity still opens.
	 */
	private synchronized void dropCall() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			@SuppressWarnings({ "rawtypes" })
			Class c = Class.forName(tm.getClass().getName());
			@SuppressWarnings("unchecked")
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			com.android.internal.telephony.ITelephony telephonyService;
			telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception | NoSuchMethodError e) {
			ExceptionHandler.Log(e, "[MyPhoneStateListener:dropCall()]");
			e.printStackTrace();
		} 
	}

	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss.SSSZ; null until a tracked sequence reaches its second
	 * OFFHOOK.
	 */
	public String getLastCallStart() {
		return lastCallStartTime;
	}

	/**
	 * Null until a tracked sequence ends at its final IDLE.
	 */
	public String getLastCallEnd() {
		return lastCallEndTime;
	}
}
