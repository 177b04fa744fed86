/*
 * Sends the broadcasts that CallReceiver handles: an ordered NEW_OUTGOING_CALL with the number,
 * then OFFHOOK, and later IDLE. It checks the call IDs kept by AppStateManager. It also checks the
 * CALL_START and CALL_END events, which are logged with the call ID and the dialed number as their
 * value. A call is tracked only when a call ID was taken before dialing.
 */
package com.ixdenor.callzen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.manager.AppStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.server.StandInServer;

/** CallReceiver, as the manifest declares it for PHONE_STATE and NEW_OUTGOING_CALL. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Both the current and the last call ID are cleared, so each test starts with no call
        // tracked.
        AppStateManager.clearCallID();
        AppStateManager.lastCallID(null);
    }

    private void call(String number) {
        // This action is sent as an ordered broadcast, and idling the main looper delivers it
        // before the OFFHOOK state change.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
        state(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    private void state(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean logged(String event, String callID, String number) {
        for (Map<String, String> r : server.received("analytic.php/log"))
            if (event.equals(r.get("event")) && callID.equals(r.get("callid")) && number.equals(r.get("value")))
                return true;
        return false;
    }

    @Test
    public void appCallIsLoggedFromStartToEndUnderItsCallID() {
        // ConfirmActivity takes the call ID before it dials
        String callID = AppStateManager.getCallID();
        call("029999991");
        // Dialing moves the ID taken beforehand into lastCallID.
        assertEquals(callID, AppStateManager.lastCallID());
        TestSupport.waitFor(() -> logged("CALL_START", callID, "029999991"));

        state(TelephonyManager.EXTRA_STATE_IDLE);
        TestSupport.waitFor(() -> logged("CALL_END", callID, "029999991"));
        // After IDLE the call is no longer logged, but lastCallID keeps the ID of the call that
        // just ended.
        assertFalse(AppStateManager.shouldLogThisCall());
        assertEquals(callID, AppStateManager.lastCallID());
    }

    @Test
    public void otherCallsAreNotTracked() {
        // No call ID is taken first, so the call goes untracked and lastCallID stays null.
        call("029999992");
        state(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(AppStateManager.lastCallID());
        assertFalse(AppStateManager.shouldLogThisCall());
    }
}
