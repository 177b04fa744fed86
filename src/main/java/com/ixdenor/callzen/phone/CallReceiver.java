/*
 * Reacts to the call events that PhonecallReceiver derives from phone-state broadcasts, and does
 * real work only for outgoing calls; the other callbacks just log. When an outgoing call starts
 * and AppStateManager marks it for interruption, no start is logged. Otherwise, a call that should
 * be logged gets a CALL_START event with the current call ID and number, and that ID is stored as
 * the last call ID.
 */
package com.ixdenor.callzen.phone;

import android.content.Context;
import android.util.Log;

import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.manager.AppStateManager;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
	
	public static final String TAG = "CallReceiver";
	

    @Override
    protected void onIncomingCallStarted(final Context ctx, final String number, final Date start) {
    	Log.d(TAG, "onIncomingCallStarted");
    }

    @Override
    protected void onOutgoingCallStarted(final Context ctx, final String number, final Date start) {
    	Log.d(TAG, "onOutgoingCallStarted");
    	
    	if(AppStateManager.shouldInterruptCall()) {
    		if(!AppStateManager.isUserAllowToInterruptCall()) {
    			AnalyticManager.LogEvent("DEBUG_CALL_NOT_INTERRUPT");
    		}

		}else{	
	    	if(AppStateManager.shouldLogThisCall()) {
	    		AnalyticManager.LogEventWithCallID("CALL_START", AppStateManager.getCallID(), number);
	            AppStateManager.lastCallID(AppStateManager.getCallID());
	    	}
    	}
    }

    @Override
    protected void onIncomingCallEnded(final Context ctx, final String number, final Date start, final Date end) {
    	Log.d(TAG, "onIncomingCallEnded");
    }

    @Override
    protected void onOutgoingCallEnded(final Context ctx, final String number, final Date start, final Date end) {
    	Log.d(TAG, "onOutgoingCallEnded");
    	if(AppStateManager.shouldLogThisCall()){
    		AnalyticManager.LogEventWithCallID("CALL_END", AppStateManager.getCallID(), number);
    	}
    	// Runs even when the call was not logged, so every outgoing call end clears the call ID.
    	AppStateManager.clearCallID();
    }

    @Override
    protected void onMissedCall(final Context ctx, final String number, final Date start) {
    	Log.d(TAG, "onMissedCall");
    }

}
