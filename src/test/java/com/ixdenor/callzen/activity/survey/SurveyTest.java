/*
 * Drives the survey screens under Robolectric and checks each step. Every step is built with a
 * serialised client, a title, a source and a call ID. The test taps one view, reads which activity
 * was started next, and waits for the survey answer that the server recorded for that call ID.
 * Answers are matched by call ID, so every case uses its own ID (c1 to c8). That way a record left
 * by an earlier step can never satisfy a later assertion.
 */
package com.ixdenor.callzen.activity.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.activity.FeedbackActivity;
import com.ixdenor.callzen.activity.IvrTestSupport;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.customClass.client;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    @Before
    public void setUp() throws Exception {
        // Both run before each test and ahead of any activity being built, so every screen below
        // starts after them.
        TestSupport.server();
        IvrTestSupport.strings();
    }

    /** A survey step opened with what ConfirmActivity forwards after a call. */
    private static <T extends Activity> T step(Class<T> screen, String callID) {
        // Only the name is set before Gson turns the client into the "client" extra. setup() runs
        // create, start and resume, so the views exist and clicks can be performed on them.
        client c = new client();
        c.name = "Siam Mobile";
        return Robolectric.buildActivity(screen, new Intent().putExtra("client", new Gson().toJson(c))
                .putExtra("title", "Top up").putExtra("source", "normal").putExtra("callID", callID)).setup().get();
    }

    /** Taps the view and returns the screen it starts. */
    private static Intent tap(Activity a, int id) {
        // getNextStartedActivity pops the oldest started intent not yet read. If the click started
        // nothing it returns null, and started() then throws a NullPointerException on
        // getComponent.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String started(Intent i) {
        return i.getComponent().getClassName();
    }

    /** The survey answer of one kind that the server got for the call. */
    private static String answer(String type, String callID) {
        // The answer reaches the server asynchronously, so this polls until a matching record
        // exists and then looks it up again to read its "value" field.
        TestSupport.waitFor(() -> find(type, callID) != null);
        return find(type, callID).get("value");
    }

    private static Map<String, String> find(String type, String callID) {
        // A record must match both the call ID and the "survey" datatype. The first match wins,
        // and null means none has arrived yet.
        for (Map<String, String> r : IvrTestSupport.logs(type))
            if (callID.equals(r.get("callid")) && "survey".equals(r.get("datatype")))
                return r;
        return null;
    }

    @Test
    public void rightPlaceAndWhoAnswered() {
        // Yes on the first step leads to the second step, carries the call ID forward and records
        // "T". No ends the survey and records "F".
        Intent next = tap(step(Survey01Activity.class, "c1"), R.id.yes_btn);
        assertEquals(Survey02Activity.class.getName(), started(next));
        assertEquals("c1", next.getStringExtra("callID"));
        assertEquals("T", answer(AnalyticManager.SURVEY_CALL_CORRECT, "c1"));
        assertEquals(SurveyEndActivity.class.getName(), started(tap(step(Survey01Activity.class, "c2"), R.id.no_btn)));
        assertEquals("F", answer(AnalyticManager.SURVEY_CALL_CORRECT, "c2"));

        // choice_01 ends the survey and choice_02 moves on to the rating step. Only c4's answer is
        // checked, and it is stored as the view's id name, "choice_02".
        assertEquals(SurveyEndActivity.class.getName(), started(tap(step(Survey02Activity.class, "c3"), R.id.choice_01)));
        assertEquals(Survey03Activity.class.getName(), started(tap(step(Survey02Activity.class, "c4"), R.id.choice_02)));
        assertEquals("choice_02", answer(AnalyticManager.SURVEY_ANSWERED_BY, "c4"));
    }

    @Test
    public void starsThenDoneOrMore() {
        Survey03Activity rate = step(Survey03Activity.class, "c5");
        RatingBar stars = rate.findViewById(R.id.rating);
        stars.setRating(4f);
        // The listener is invoked directly with fromUser true, as a drag by the user would invoke
        // it. The rating 4f is then recorded as the text "4.0".
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4f, true);
        assertEquals(SurveyEndActivity.class.getName(), started(tap(rate, R.id.done)));
        assertEquals("4.0", answer(AnalyticManager.SURVEY_CALL_RATING_CHANGE, "c5"));

        // More is tapped without touching the stars. It opens feedback with source "survey" and
        // the same call ID, and the unchanged-rating event records "0".
        Intent more = tap(step(Survey03Activity.class, "c6"), R.id.more);
        assertEquals(FeedbackActivity.class.getName(), started(more));
        assertEquals("survey", more.getStringExtra("source"));
        assertEquals("c6", more.getStringExtra("callID"));
        assertEquals("0", answer(AnalyticManager.SURVEY_CALL_RATING_NOT_CHANGE, "c6"));
    }

    @Test
    public void skipEndAndExplain() {
        Survey02Activity who = step(Survey02Activity.class, "c7");
        // Skip goes back to the portal with CLEAR_TOP, finishes the step, and records the skip
        // with an empty value.
        Intent portal = tap(who, R.id.skip);
        assertEquals(PortalActivity.class.getName(), started(portal));
        assertTrue((portal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(who.isFinishing());
        assertEquals("", answer(AnalyticManager.SURVEY_SKIP, "c7"));

        // The end screen is built with no extras at all, so closing it must not depend on any.
        SurveyEndActivity end = Robolectric.buildActivity(SurveyEndActivity.class).setup().get();
        Intent back = tap(end, R.id.survey_end_close);
        assertEquals(PortalActivity.class.getName(), started(back));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(end.isFinishing());

        // The info view opens the explain screen. That screen is then built from the very intent
        // it was started with, and back finishes it.
        Intent explain = tap(step(Survey01Activity.class, "c8"), R.id.toolbar_info);
        assertEquals(SurveyExplainActivity.class.getName(), started(explain));
        SurveyExplainActivity about = Robolectric.buildActivity(SurveyExplainActivity.class, explain).setup().get();
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
