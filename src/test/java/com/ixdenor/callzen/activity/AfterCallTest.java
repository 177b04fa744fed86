/*
 * Tests the vote screen shown after a call, and the post-call correction screen. A vote reaches
 * the server as a RATING stat logged under the reference id, which rating() polls for.
 * callFromConfirm places a call from the confirm screen and replays off-hook then idle through the
 * telephony shadow and PHONE_STATE broadcasts; whether a vote screen follows depends on the
 * should_show_rating extra. The correction test first runs MyPhoneStateListener through a call, so
 * that both correction requests carry the start and end times it recorded.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.service.MyPhoneStateListener;
import com.ixdenor.callzen.stat.StatHelper;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The after-call vote and the post-call correction. */
@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        IvrTestSupport.strings();
    }

    /**
     * setup() creates, starts and resumes the screen; the data extra is an empty JSON object and
     * the title is what the toolbar shows.
     */
    private static VoteAfterActivity vote(String ref) {
        return Robolectric.buildActivity(VoteAfterActivity.class, new Intent().putExtra("ref_id", ref)
                .putExtra("data", "{}").putExtra("title", "Siam Mobile")).setup().get();
    }

    /** The RATING stat the server got for the reference. */
    private static String rating(String ref) {
        // The stat is sent in the background and its reply is posted to the main looper, so
        // waitFor keeps idling it until a log with this id exists.
        TestSupport.waitFor(() -> find(ref) != null);
        // The value is the whole body sent with the stat: a JSON object for a confirmed vote, "0"
        // when the vote was left.
        return find(ref).get("value");
    }

    /**
     * Returns the first RATING log whose id equals the reference, or null while none has arrived.
     */
    private static Map<String, String> find(String ref) {
        for (Map<String, String> r : IvrTestSupport.logs(StatHelper.RATING))
            if (ref.equals(r.get("id")))
                return r;
        return null;
    }

    @Test
    public void voteSendsStarsOneReasonAndComment() {
        VoteAfterActivity a = vote("v1");
        RatingBar stars = a.findViewById(R.id.voteafter_rating);
        stars.setRating(2f);
        stars.setRating(0f);
        // Setting 0 after 2 leaves the bar at 1, so a vote never goes below one star.
        assertEquals(1f, stars.getRating(), 0f);
        stars.setRating(4f);
        RadioButton first = a.findViewById(R.id.radio_1);
        first.performClick();
        ((RadioButton) a.findViewById(R.id.radio_3)).performClick();
        // Checking the third reason unchecks the first, so only one reason is ever sent.
        assertFalse(first.isChecked());
        ((EditText) a.findViewById(R.id.feedbackEditext)).setText("Long wait");
        a.findViewById(R.id.confirm_action).performClick();
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The reason goes out as "index:label", and the rating as a float string, so 4 stars
        // arrive as "4.0".
        JsonObject body = JsonParser.parseString(rating("v1")).getAsJsonObject();
        assertEquals("4.0", body.get("rating").getAsString());
        assertEquals("3:Waited too long", body.get("radio").getAsString());
        assertEquals("Long wait", body.get("comment").getAsString());
    }

    /**
     * Calls from the confirm screen; the phone goes off-hook, then idle, as PHONE_STATE broadcasts
     * tell the manifest's receivers. Returns the screen opened after the call, if any.
     */
    private static Intent callFromConfirm(boolean rated) throws ReflectiveOperationException {
        // The receiver keeps its listener for the process; each test has a new TelephonyManager.
        Field listener = PortalActivity.PhoneStateBroadcastReceiver.class.getDeclaredField("customPhoneListener");
        listener.setAccessible(true);
        listener.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is granted so that the confirm button starts ACTION_CALL, which the next
        // assertions check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ConfirmActivity a = Robolectric.buildActivity(ConfirmActivity.class,
                ConfirmActivityTest.confirm("normal", "1").putExtra("should_show_rating", rated)).setup().get();
        a.findViewById(R.id.confirm_action).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The two arrays are paired by index: the shadow's call state and the broadcast's extra
        // are set to the same state, first off-hook, then idle.
        int[] states = {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        String[] names = {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE};
        for (int i = 0; i < states.length; i++) {
            phone.setCallState(states[i]);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, names[i]));
            // Idling after each broadcast lets the receivers handle off-hook before idle arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when nothing was started after the call.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aRatedCompanysCallOpensTheVoteWhenThePhoneGoesIdle() throws Exception {
        Intent next = callFromConfirm(true);
        assertEquals(VoteAfterActivity.class.getName(), next.getComponent().getClassName());
        // The vote screen gets the dialled number in its data extra.
        assertEquals(ConfirmActivityTest.NUMBER, next.getStringExtra("data"));
        VoteAfterActivity a = Robolectric.buildActivity(VoteAfterActivity.class, next).setup().get();
        assertEquals("Siam Mobile", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        ((RatingBar) a.findViewById(R.id.voteafter_rating)).setRating(5f);
        ((RadioButton) a.findViewById(R.id.radio_2)).performClick();
        a.findViewById(R.id.confirm_action).performClick();
        // The vote is found under reference 11; only the reason's index prefix is checked, not its
        // label.
        JsonObject body = JsonParser.parseString(rating("11")).getAsJsonObject();
        assertEquals("5.0", body.get("rating").getAsString());
        assertTrue(body.get("radio").getAsString().startsWith("2:"));
    }

    @Test
    public void anUnratedCompanysCallOpensNoVote() throws Exception {
        assertNull(callFromConfirm(false));
    }

    @Test
    public void leavingTheVoteSendsZero() {
        VoteAfterActivity a = vote("v2");
        // Leaving by back counts as a vote of zero, sent as a bare "0" and not as JSON.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals("0", rating("v2"));
    }

    @Test
    public void correctionSendsTheFollowUpCallTimes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is granted first; create() and startCommand() start the listener
        // service.
        MyPhoneStateListener listener = Robolectric.buildService(MyPhoneStateListener.class).create().startCommand(0, 1).get();
        listener.OFFHOOK1_FLAG = true;
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Idle, then off-hook, then idle again must leave both a call start and a call end
        // recorded, as asserted next.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(listener.getLastCallStart() != null && listener.getLastCallEnd() != null);

        // Requests from earlier tests stay on the shared server, so they are cleared and only this
        // loop's two corrections are counted.
        TestSupport.server().clearReceived();
        // The same screen is opened twice, once for each button; both answer with the toast and
        // finish.
        for (int button : new int[]{R.id.postcallcorrection_ok, R.id.postcallcorrection_close}) {
            PostCallCorrectionActivity a = Robolectric.buildActivity(PostCallCorrectionActivity.class,
                    new Intent().putExtra("xmlid", "11").putExtra("number", "021110000")).setup().get();
            a.findViewById(button).performClick();
            assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
        TestSupport.waitFor(() -> TestSupport.server().received("postcorrection").size() == 2);
        List<Map<String, String>> sent = TestSupport.server().received("postcorrection");
        for (Map<String, String> s : sent) {
            assertEquals("11", s.get("xmlid"));
            assertEquals("021110000", s.get("number"));
            // Both requests carry the times the listener recorded, whichever button sent them.
            assertEquals(listener.getLastCallStart(), s.get("start"));
            assertEquals(listener.getLastCallEnd(), s.get("end"));
        }
        // The requests are read in the order they were sent: OK sends correct=1 and close sends 0,
        // so together they read "10".
        assertEquals("10", sent.get(0).get("correct") + sent.get(1).get("correct"));
    }
}
