package com.ixdenor.callzen.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

/**
 * Turns phone-state broadcasts into call start, end and miss callbacks for subclasses. All state
 * is static so it survives the receiver being recreated between broadcasts.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;  //because the passed incoming is only valid in ringing


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DEBUG", "onReceive");
        
    	//We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Later state broadcasts for an outgoing call carry no number, so the dialled number
            // is kept here for the OFFHOOK branch to read.
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else{
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unrecognised state string leaves 0, which equals CALL_STATE_IDLE, so it is
            // handled as idle.
            int state = 0;
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, Date start){}
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){}

    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
    	try{
	        if(lastState == state){
	            //No change, debounce extras
	            return;
	        }
	        switch (state) {
	            case TelephonyManager.CALL_STATE_RINGING:
	                isIncoming = true;
	                callStartTime = new Date();
	                savedNumber = number;
	                onIncomingCallStarted(context, number, callStartTime);
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
	                if(lastState != TelephonyManager.CALL_STATE_RINGING){
	                    // An offhook with no ring before it is taken as an outgoing call, using
	                    // the number saved from NEW_OUTGOING_CALL.
	                    isIncoming = false;
	                    callStartTime = new Date();
	                    onOutgoingCallStarted(context, savedNumber, callStartTime);
	                }
	
	                break;
	            case TelephonyManager.CALL_STATE_IDLE:
	                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
	                if(lastState == TelephonyManager.CALL_STATE_RINGING){
	                    //Ring but no pickup-  a miss
	                    onMissedCall(context, savedNumber, callStartTime);
	                }
	                else if(isIncoming){
	                    // isIncoming stays true from the ringing state through the answered
	                    // offhook, which marks this idle as the end of an answered incoming call.
	                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
	                }
	                else{
	                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
	                }
	                break;
	        }
	        lastState = state;
        } catch (Exception e) {
        	// lastState still advances when a callback throws, so the next broadcast is compared
        	// against the state just seen.
        	lastState = state;
        	Crashlytics.logException(e);
        }
    }
}
