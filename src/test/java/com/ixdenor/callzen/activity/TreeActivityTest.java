/*
 * Opens the IVR menu tree screen with menus built by IvrTestSupport, taps rows, and checks the
 * intent sent to ConfirmActivity, chiefly the dial string built from the path taken. RULES holds
 * one root with a child for each node type the dial rules treat differently, and the walking,
 * input, search and comment tests share it. open() idles the main looper after setup so the list
 * is filled before it is read. dial() taps a path and returns the number extra, and back() goes up
 * a level, so tests alternate them to try several branches from the root.
 */
package com.ixdenor.callzen.activity;

import static com.ixdenor.callzen.activity.IvrTestSupport.menu;
import static com.ixdenor.callzen.activity.IvrTestSupport.rows;
import static com.ixdenor.callzen.activity.IvrTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ixdenor.callzen.TestSupport;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TreeActivityTest {
    /** Every node type the dial string has a rule for. */
    private static final String RULES = "<r t=\"0\" b=\"020000000\" d=\"Rules\" bg=\"0\" notice=\"Have your card\">"
            + "<i t=\"1\" v=\"1\" wait=\"2\" d=\"Plain\"><i t=\"1\" v=\"3\" wait=\"4\" d=\"Leaf\"/></i>"
            + "<i t=\"5\" v=\"2\" d=\"Hold\"><i t=\"1\" v=\"4\" wait=\"2\" d=\"After hold\"/></i>"
            + "<i t=\"3\" v=\"7\" d=\"Silent\"><i t=\"1\" v=\"5\" wait=\"2\" d=\"Under silent\"/></i>"
            + "<i t=\"2\" v=\"021119999\" d=\"Other line\"><i t=\"1\" v=\"6\" wait=\"2\" d=\"Other leaf\"/></i>"
            + "<i t=\"4\" v=\"3\" wait=\"2\" prevalue=\"*\" postvalue=\"#\" d=\"Code\"/>"
            + "<i t=\"8\" d=\"Note\" desc=\"Calls are free\"/></r>";

    @Before
    public void setUp() throws Exception {
        // TestSupport.server() is called for its side effects alone, since its result is not kept.
        TestSupport.server();
        IvrTestSupport.strings();
    }

    private TreeActivity open(Intent intent) {
        TreeActivity a = Robolectric.buildActivity(TreeActivity.class, intent).setup().get();
        // Idling lets work posted while the screen was created, such as filling the list, run
        // before a test reads the rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private TreeActivity rules() {
        return open(menu(TreeActivity.class, "90", "Rules Co", "020000000", RULES));
    }

    private static ListView list(TreeActivity a) {
        return a.findViewById(R.id.show_list);
    }

    /** Taps the rows in turn and returns the number the confirm screen was started with. */
    private static String dial(TreeActivity a, int... path) {
        // Each tap moves one level down, and the last tap must land on a leaf that starts
        // ConfirmActivity.
        for (int i : path)
            tap(list(a), i);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("number");
    }

    private static void back(TreeActivity a) {
        // onBackPressed goes up one level, and at the root it finishes the screen, as the walk
        // test shows.
        a.onBackPressed();
    }

    @Test
    public void walksTheServerTreeAndStepsBack() throws Exception {
        // The tree from target_11.xml shows six rows at the root, and its first row opens four
        // children.
        TreeActivity a = open(menu(TreeActivity.class, "11", "Siam Mobile", "021110000", IvrTestSupport.data("target_11.xml")));
        assertEquals("สยามโมบาย", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(6, rows(list(a)).size());
        tap(list(a), 0);
        assertEquals(Arrays.asList("เติมเงิน", "ตรวจสอบยอดเงิน", "รอสายเจ้าหน้าที่", "ข้อมูลเพิ่มเติม"), rows(list(a)));
        tap(list(a), 1);
        Intent confirm = shadowOf(a).getNextStartedActivity();
        assertEquals("normal", confirm.getStringExtra("source"));
        // Rows 0 then 1 give the root number followed by 1 and 2, joined by commas; the path joins
        // the toolbar name and each node name with arrows.
        assertEquals("021110000,1,2", confirm.getStringExtra("number"));
        assertEquals("สยามโมบาย ➜ บริการมือถือ ➜ ตรวจสอบยอดเงิน", confirm.getStringExtra("path"));
        assertEquals("11", confirm.getStringExtra("dataid"));
        back(a);
        assertEquals(6, rows(list(a)).size());
        // After back the root shows six rows again, and rows 1 then 0 dial 021110000,2,1.
        assertEquals("021110000,2,1", dial(a, 1, 0));
        back(a);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dialStringRules() {
        TreeActivity a = rules();
        // The results of RULES: the plain branch gives 020000000,1,,3. The held branch gives four
        // commas and no 2. The silent branch drops its 7. The other-line branch puts 021119999 in
        // place of the root number.
        assertEquals("020000000,1,,3", dial(a, 0, 0));
        back(a);
        assertEquals("020000000,,,,4", dial(a, 1, 0));
        back(a);
        assertEquals("020000000,5", dial(a, 2, 0));
        back(a);
        assertEquals("021119999,6", dial(a, 3, 0));
    }

    @Test
    public void inputNodeAsksForItsLength() {
        TreeActivity a = rules();
        // Row 4 is the input node. A 2-character entry keeps the dialog open with a toast naming
        // length 3 and starts nothing; 123 is dialled wrapped in * and #, and the dialog closes.
        tap(list(a), 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_edittext)).setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Input lenght must be 3 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input_edittext)).setText("123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("020000000,*123#", shadowOf(a).getNextStartedActivity().getStringExtra("number"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchPickDialsWhatWalkingDials() {
        TreeActivity a = rules();
        tap(list(a), 0);
        // The search box is the toolbar menu item's action view; a query finds After hold under
        // Hold even while Plain's level is shown, so the search covers the whole tree.
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("after", false);
        assertEquals(Arrays.asList("After hold"), rows(list(a)));
        assertEquals("Rules ➜ Hold", ((TextView) list(a).getAdapter().getView(1, null, list(a)).findViewById(R.id.child_subtitle)).getText().toString());
        tap(list(a), 0);
        // Picking a search result dials the same string as walking to it, which is checked for
        // both the held branch and the plain branch.
        assertEquals("020000000,,,,4", shadowOf(a).getNextStartedActivity().getStringExtra("number"));
        search.setQuery("leaf", false);
        tap(list(a), 0);
        assertEquals("020000000,1,,3", shadowOf(a).getNextStartedActivity().getStringExtra("number"));
        // An empty query brings back the root's six rows, and walking still dials as before.
        search.setQuery("", false);
        assertEquals(6, rows(list(a)).size());
        assertEquals("020000000,5", dial(a, 2, 0));
    }

    @Test
    public void commentDynamicAndWorkHourAlert() {
        TreeActivity a = rules();
        // Row 5 is the comment node; tapping it shows its desc text as the message of a dialog.
        tap(list(a), 5);
        assertEquals("Calls are free", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // With dynamic=1 on the root, the screen starts ConfirmActivity at once, with source
        // dynamic and the bare company number, and then finishes.
        TreeActivity dynamic = open(menu(TreeActivity.class, "91", "Dyn Co", "021234567", "<r t=\"0\" dynamic=\"1\" b=\"1\" d=\"x\"/>"));
        Intent confirm = shadowOf(dynamic).getNextStartedActivity();
        assertEquals("dynamic", confirm.getStringExtra("source"));
        assertEquals("021234567", confirm.getStringExtra("number"));
        assertTrue(dynamic.isFinishing());

        // nw_alert with a time_message shows an alert whose message includes the hours text.
        open(menu(TreeActivity.class, "90", "Rules Co", "020000000", RULES).putExtra("nw_alert", true).putExtra("time_message", "08:00-17:00"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("08:00-17:00"));
    }

    @Test
    public void textAndImageLeavesAndHeaderImage() throws Exception {
        // The header image is expected as 101.png in the app's private headerImage directory; the
        // request log is cleared first so the Resource requests can be counted.
        File header = new File(RuntimeEnvironment.getApplication().getDir("headerImage", Context.MODE_PRIVATE), "101.png");
        TestSupport.server().clearReceived();
        TreeActivity a = open(menu(TreeActivity.class, "11", "Siam Mobile", "021110000", IvrTestSupport.data("target_11.xml")));
        TestSupport.waitFor(header::exists);
        assertEquals(1, TestSupport.server().received("Resource").size());
        tap(list(a), 0);
        // Rows 0, 3 and 0 reach a text leaf, which starts its screen with source text and resID
        // 201; row 1 at that level carries resID 301.
        tap(list(a), 3);
        tap(list(a), 0);
        Intent text = shadowOf(a).getNextStartedActivity();
        assertEquals("text", text.getStringExtra("source"));
        assertEquals("201", text.getStringExtra("resID"));
        tap(list(a), 1);
        assertEquals("301", shadowOf(a).getNextStartedActivity().getStringExtra("resID"));

        open(menu(TreeActivity.class, "11", "Siam Mobile", "021110000", IvrTestSupport.data("target_11.xml")));
        // Opening the same tree a second time leaves the Resource request count at 1.
        assertEquals(1, TestSupport.server().received("Resource").size());
    }

    @Test
    public void holdingBackLeavesAtOnce() {
        TreeActivity a = rules();
        tap(list(a), 0);
        // A back key down followed 500 ms later by a repeat flagged FLAG_LONG_PRESS finishes the
        // screen at once from a child level. The key up that follows must not go up a level, so
        // the title stays Plain.
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        a.dispatchKeyEvent(down);
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(a.isFinishing());
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals("Plain", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());

        // A plain down and up without the long press goes up one level to the root and does not
        // finish.
        TreeActivity b = rules();
        tap(list(b), 0);
        b.dispatchKeyEvent(down);
        b.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals("Rules", ((TextView) b.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(b.isFinishing());
    }
}
