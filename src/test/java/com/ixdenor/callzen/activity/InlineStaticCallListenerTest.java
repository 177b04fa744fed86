/*
 * Drives the receiver the manifest declares for NEW_OUTGOING_CALL by sending the same ordered
 * broadcast the system sends, then checks what number is left to dial, which screen is started and
 * what is logged to analytic.php/log on the server from TestSupport. dial returns the result data
 * seen by a final receiver, or null when the listener aborted the broadcast. stat searches the
 * analytics records the server has received. setUp reloads AppData and turns off
 * PortalActivity.isAppCall so each test starts with calls being checked.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.server.StandInServer;

/** PortalActivity$InlineStaticCallListener, as the manifest declares it for NEW_OUTGOING_CALL. */
@RunWith(RobolectricTestRunner.class)
public class InlineStaticCallListenerTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        AppData.load();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so a value set by one test would otherwise still be there in the
        // next test run in the same process.
        PortalActivity.isAppCall = false;
    }

    /** Dials as the system does (ordered broadcast); returns the number left to dial, null when cancelled. */
    private String dial(String number) {
        // "unset" marks that the result receiver never ran. The one-element array lets the
        // anonymous receiver write to it.
        String[] left = {"unset"};
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                left[0] = getResultData();
            }
        };
        // The initial result data is the number itself, so a listener that neither changes nor
        // aborts the broadcast leaves the number unchanged, as when dial("029999999") returns
        // "029999999".
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, result, null, Activity.RESULT_OK, number, null);
        // Idling the main looper delivers the broadcast to the listener and then to the result
        // receiver before the helper reads the result.
        shadowOf(Looper.getMainLooper()).idle();
        // an aborted broadcast reaches no later receiver, the result receiver neither (Robolectric)
        return "unset".equals(left[0]) ? null : left[0];
    }

    /**
     * True if any analytics record received so far has both this event and this value. Records
     * build up over the run and are not cleared here.
     */
    private boolean stat(String event, String value) {
        for (Map<String, String> r : server.received("analytic.php/log"))
            if (event.equals(r.get("event")) && value.equals(r.get("value")))
                return true;
        return false;
    }

    @Test
    public void knownNumberIsCancelledAndItsMenuOpens() {
        // The number is written with spaces and is still matched to the menu with dataid 11. A
        // null result means the call was cancelled.
        assertNull(dial("02 111 0000"));
        // The menu screen is started asynchronously after its data loads, so the test polls until
        // an activity start is recorded.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tree = shadowOf(app).getNextStartedActivity();
        assertEquals(TreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("autodetect", tree.getStringExtra("source"));
        assertEquals("11", tree.getStringExtra("dataid"));
        assertTrue(tree.getStringExtra("data").trim().startsWith("<"));
        // NEW_TASK is needed because the start comes from a receiver's context, not from an
        // activity.
        assertTrue((tree.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The DETECTABLE stat keeps the number as it was dialled, spaces included.
        TestSupport.waitFor(() -> stat("DETECTABLE", "02 111 0000"));

        assertNull(dial("021110001"));
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent graph = shadowOf(app).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("12", graph.getStringExtra("dataid"));
    }

    @Test
    public void aFailedMenuLoadOffersTheDirectCall() {
        // Only the next portal-target request fails, with 503. The call is still cancelled, but
        // the confirm screen with source "nonet" is started and carries the number for a direct
        // call.
        server.failNext("v18_getPortalTarget", 503);
        assertNull(dial("021110000"));
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent nonet = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), nonet.getComponent().getClassName());
        assertEquals("nonet", nonet.getStringExtra("source"));
        assertEquals("021110000", nonet.getStringExtra("number"));
    }

    @Test
    public void unknownNumberAndTheAppsOwnCallPass() {
        assertEquals("029999999", dial("029999999"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the flag set, the listener lets this one call through and resets the flag, as the
        // next three assertions show.
        PortalActivity.isAppCall = true;
        assertEquals("021110000", dial("021110000"));
        assertFalse(PortalActivity.isAppCall);
        assertNull(shadowOf(app).getNextStartedActivity());
        // the flag lets one call pass: the next one to the same number is caught
        assertNull(dial("021110000"));
    }

    @Test
    public void numberlessCallIsCountedUndetectable() {
        // An empty number passes unchanged, with result "", and is logged as UNDETECTABLE with an
        // empty value.
        assertEquals("", dial(""));
        TestSupport.waitFor(() -> stat("UNDETECTABLE", ""));
    }
}
