/*
 * Exercises the feedback form: text is typed into the topic and content fields, submit is clicked,
 * and the main looper is drained. A valid send shows the thank-you toast, opens SurveyEndActivity
 * and finishes the form. It also posts to two server endpoints: one gets the topic and content,
 * the other an analytics record with the account email and install id. Login state set by a test
 * is undone in tearDown so it does not leak into the next test.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.activity.survey.SurveyEndActivity;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.zalnolia.callzen.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private FeedbackActivity activity;

    @Before
    public void setUp() {
        AppData.load();
        // Clears the server's record of received requests so each test sees only its own posts.
        TestSupport.server().clearReceived();
    }

    @After
    public void tearDown() {
        LoginManager.logout();
    }

    /** Opened as the drawer and the settings open it, with no extras, or as the survey does. */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private void send(String topic, String content) {
        ((EditText) activity.findViewById(R.id.feedback_topic)).setText(topic);
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        activity.findViewById(R.id.feedback_submit).performClick();
        // Drains the main looper so the toast and any started activity from the click are in place
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsTheFeedbackBothWaysWithTheAccountEmailThenThanks() {
        // Signing in before open() lets the form prefill the email field from the account.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("malee@example.com", "pw");
        LoginManager.login();
        open(new Intent());
        assertEquals("malee@example.com", ((EditText) activity.findViewById(R.id.feedback_email)).getText().toString());

        send("แอปช้า", "เปิดหน้ารายการช้ามาก");
        assertEquals(StringCache.get("NOTICE_TKFEEDBACK"), ShadowToast.getTextOfLatestToast());
        assertEquals(SurveyEndActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        StandInServer server = TestSupport.server();
        // Both posts are sent asynchronously, so the test polls until each endpoint has at least
        // one request.
        TestSupport.waitFor(() -> !server.received("feedback").isEmpty() && !server.received("analytic.php/feedback").isEmpty());
        Map<String, String> command = server.received("feedback").get(0);
        assertEquals("แอปช้า", command.get("topic"));
        assertEquals("เปิดหน้ารายการช้ามาก", command.get("content"));
        Map<String, String> analytic = server.received("analytic.php/feedback").get(0);
        assertEquals("เปิดหน้ารายการช้ามาก", analytic.get("content"));
        assertEquals("malee@example.com", analytic.get("email"));
        assertEquals(AppStateManager.getUUID(), analytic.get("install_id"));
        // Opened with no extras, the form has no call to link to, so call_id is sent as an empty
        // string.
        assertEquals("", analytic.get("call_id"));
    }

    @Test
    public void anEmptyTopicOrContentIsRefusedWithItsNotice() {
        open(new Intent());
        // An empty topic and then an empty content each bring up their own notice; neither opens a
        // screen or reaches the server.
        send("", "ข้อความ");
        assertEquals(StringCache.get("NOTICE_NOTOPIC"), ShadowToast.getTextOfLatestToast());
        send("หัวข้อ", "");
        assertEquals(StringCache.get("NOTICE_NOFEEDBACK"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(TestSupport.server().received("feedback").isEmpty());
    }

    @Test
    public void backClosesTheFormOrReturnsToTheSurveyItCameFrom() {
        open(new Intent());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With source survey, back returns to SurveyEndActivity rather than only closing the form.
        open(new Intent().putExtra("source", "survey").putExtra("callID", "c-42"));
        activity.onBackPressed();
        assertEquals(SurveyEndActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
