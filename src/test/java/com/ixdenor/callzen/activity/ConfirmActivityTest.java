/*
 * Drives the confirm screen through Robolectric. Each test builds an Intent carrying a
 * Gson-serialized client plus dial, path and resource extras, opens the activity with it, and
 * checks what the screen shows and which Intent its confirm button starts. The "source" extra
 * picks the branch. "normal" dials once CALL_PHONE is granted and later opens the survey. "web",
 * "youtube", "text" and "image" open a view or an info screen, and a source such as "autodetect"
 * finishes the screen. The favourite test shows the star state outlives one activity, since a
 * second instance reads it back from FavoriteManager.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.activity.survey.Survey01Activity;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.stat.StatHelper;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {
    /**
     * Dial string as the screen receives it; the call test expects it URI-encoded after tel: and
     * the CALLOUT log to hold it unchanged.
     */
    static final String NUMBER = "021110000,1,,,,,0";

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        IvrTestSupport.strings();
    }

    /**
     * Only the source and the client id change between tests; every other extra is fixed, so resID
     * 201 is the value the text and image branches must forward as "id".
     */
    static Intent confirm(String source, String id) {
        client c = new client();
        c.id = id;
        c.name = "Siam Mobile";
        c.number = "021110000";
        return new Intent().putExtra("source", source).putExtra("client", new Gson().toJson(c)).putExtra("dataid", "11")
                .putExtra("number", NUMBER).putExtra("path", "สยามโมบาย ➜ รอสาย ➜ เจ้าหน้าที่").putExtra("main", "สยามโมบาย")
                .putExtra("title", "เจ้าหน้าที่").putExtra("workhour", "08:00-20:00").putExtra("link", "status.example.com").putExtra("resID", "201");
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned screen has
     * already handled its Intent, including finishing on a source it does not handle.
     */
    private static ConfirmActivity open(Intent intent) {
        return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
    }

    private static String text(ConfirmActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the confirm button and returns the Intent it started, or null if none; reading it
     * removes it from the shadow's queue.
     */
    private static Intent press(ConfirmActivity a) {
        a.findViewById(R.id.confirm_action).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void anUnknownSourceClosesTheScreen() {
        assertTrue(open(confirm("autodetect", "1")).isFinishing());
    }

    @Test
    public void callAsksForThePermissionDialsAndOpensTheSurveyAfterTheCall() {
        ActivityController<ConfirmActivity> controller = Robolectric.buildActivity(ConfirmActivity.class, confirm("normal", "1")).setup();
        ConfirmActivity a = controller.get();
        // Only a substring of the wait-time text is checked, so its wording can change without
        // breaking this test.
        assertTrue(text(a, R.id.expect_time).contains("17"));
        assertEquals("สยามโมบาย", text(a, R.id.toolbar_title));
        // Each ➜ in the path becomes a newline plus " - ", so the three path levels become three
        // lines.
        assertEquals("สยามโมบาย\n - รอสาย\n - เจ้าหน้าที่", text(a, R.id.confirm_first_content));
        assertEquals("08:00-20:00", text(a, R.id.confirm_second_content));

        // The first press is expected to ask for CALL_PHONE. The test then grants it on the shadow
        // application and replays the result callback with the same request code, after which the
        // call Intent is started.
        press(a);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Uri.encode escapes the commas, so the whole dial string stays inside the tel: URI.
        assertEquals(Uri.parse("tel:" + Uri.encode(NUMBER)), call.getData());
        // The CALLOUT log is written asynchronously, so the test polls until at least one entry
        // exists before reading it.
        TestSupport.waitFor(() -> IvrTestSupport.logs(StatHelper.CALLOUT).size() > 0);
        assertEquals(NUMBER, IvrTestSupport.logs(StatHelper.CALLOUT).get(0).get("value"));

        // A pause and resume alone starts nothing. Once lastCallID is set to the current call ID,
        // the next resume opens Survey01Activity with that call ID and the node title.
        controller.pause().resume();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        AppStateManager.lastCallID(AppStateManager.getCallID());
        controller.pause().resume();
        Intent survey = shadowOf(a).getNextStartedActivity();
        assertEquals(Survey01Activity.class.getName(), survey.getComponent().getClassName());
        assertEquals(AppStateManager.getCallID(), survey.getStringExtra("callID"));
        assertEquals("เจ้าหน้าที่", survey.getStringExtra("title"));
    }

    @Test
    public void linksAndInfoPages() {
        Intent web = press(open(confirm("web", "1")));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://status.example.com", web.getDataString());
        assertEquals(Intent.ACTION_VIEW, press(open(confirm("youtube", "1"))).getAction());
        Intent text = press(open(confirm("text", "1")));
        assertEquals(TextInfoActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("201", text.getStringExtra("id"));
        Intent image = press(open(confirm("image", "1")));
        assertEquals(ImageInfoActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("201", image.getStringExtra("id"));
    }

    @Test
    public void favouriteStarBothWays() {
        // Client 4 starts outside the favourites, so the star shows the inactive icon. Selecting
        // it adds the id and swaps the icon; a second instance then shows it active, and selecting
        // it again removes the id.
        ConfirmActivity a = open(confirm("normal", "4"));
        // The main looper is drained so the toolbar menu exists before the star item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem star = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_fav);
        assertEquals(R.drawable.toolbar_fav_inactive, shadowOf(star.getIcon()).getCreatedFromResId());
        a.onOptionsItemSelected(star);
        assertTrue(FavoriteManager.has("4"));
        assertEquals(R.drawable.toolbar_fav_active, shadowOf(star.getIcon()).getCreatedFromResId());

        ConfirmActivity again = open(confirm("normal", "4"));
        shadowOf(Looper.getMainLooper()).idle();
        star = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_fav);
        assertEquals(R.drawable.toolbar_fav_active, shadowOf(star.getIcon()).getCreatedFromResId());
        again.onOptionsItemSelected(star);
        assertFalse(FavoriteManager.has("4"));
        assertEquals(R.drawable.toolbar_fav_inactive, shadowOf(star.getIcon()).getCreatedFromResId());
    }
}
