/*
 * Checks PortalSearchActivity: the SearchView in the toolbar filters companies by their tags into
 * groups that are all expanded, a result opens its company as the portal does, the offline path
 * finishes the search, and SEARCH_ON_PORTAL is logged after a pause in typing. setUp reloads
 * AppData, builds the activity and idles briefly before looking up the list and the search action
 * view in the toolbar menu. results sets the query without submitting it and reads the adapter
 * straight away into "group: id id" strings. open takes the first child of the first group that a
 * query returns.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customClass.group;
import com.ixdenor.callzen.manager.RecentManager;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortalSearchActivityTest {
    private PortalSearchActivity activity;
    private ExpandableListView list;
    private SearchView search;

    @Before
    public void setUp() {
        AppData.load();
        activity = Robolectric.buildActivity(PortalSearchActivity.class).setup().get();
        // Runs the main-looper tasks due within 100 ms of setup before the views are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list = activity.findViewById(R.id.portal_list);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The results as "group: id id ...", one a group, each group expanded. */
    private List<String> results(String query) {
        // false means the query is not submitted, so the list must already change as the text
        // changes.
        search.setQuery(query, false);
        List<String> groups = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            assertTrue(list.isGroupExpanded(g));
            StringBuilder s = new StringBuilder(((group) adapter.getGroup(g)).name + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                s.append(" ").append(((client) adapter.getChild(g, c)).id);
            groups.add(s.toString());
        }
        return groups;
    }

    @Test
    public void matchesEachTermAgainstTheTagsAndGroupsTheResults() {
        // Each term is matched on its own with case ignored, and companies found by either term
        // are listed: 2 in the first group, 3 and 4 in the second.
        assertEquals(List.of("โทรคมนาคม: 2", "ธนาคาร: 3 4"), results("BANK wifi"));
        // Part of a tag matches; names do not; companies kept off the portal are not searched.
        assertEquals(List.of("ธนาคาร: 4"), results("sav"));
        assertEquals(List.of(), results("Siam"));
        assertEquals(List.of("โทรคมนาคม: 1"), results("mobile"));
        // An empty query gives no groups at all.
        assertEquals(List.of(), results(""));

        // A company's own icon comes from the server once and is kept.
        results("loan");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Binding the first row starts the icon download. The file 503.png appears and the server
        // saw a request with rid 503.
        adapter.getChildView(0, 0, true, null, list);
        File icon = new File(activity.getDir("iconImage", Context.MODE_PRIVATE), "503.png");
        TestSupport.waitFor(icon::exists);
        assertTrue(TestSupport.server().received("iconImage").stream().anyMatch(r -> "503".equals(r.get("rid"))));
    }

    private Intent open(String query) {
        results(query);
        AppData.clickChild(list, 0, 0);
        return AppData.nextStarted(activity);
    }

    @Test
    public void aResultOpensTheCompanyAsThePortalDoes() {
        Intent tree = open("mobile");
        assertEquals(TreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("11", tree.getStringExtra("dataid"));
        assertTrue(tree.getStringExtra("data").startsWith("<"));
        // gResId carries the header drawable of the company's group, as the portal sets it.
        assertEquals(R.drawable.group_header_1, tree.getIntExtra("gResId", 0));
        assertTrue(tree.getBooleanExtra("should_show_rating", false));
        assertEquals("1", RecentManager.get().get(0).id);

        Intent graph = open("airline");
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("31", graph.getStringExtra("dataid"));

        Intent maintenance = open("loan");
        assertEquals(ConfirmActivity.class.getName(), maintenance.getComponent().getClassName());
        assertEquals("maintenance", maintenance.getStringExtra("source"));
        assertEquals("ธนาคารกรุงใต้", maintenance.getStringExtra("main"));
        assertEquals("3", RecentManager.get().get(0).id);

        // A company with the work-hour alert shows it on its call menu.
        Intent alert = open("savings");
        // Building the tree screen from the intent shows an alert whose message contains the
        // company's hours.
        Robolectric.buildActivity(TreeActivity.class, alert).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("08:30-16:30"));
    }

    @Test
    public void offlineAResultOpensTheNoNetworkConfirmAndLeavesTheSearch() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening a result cannot load its menu.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent nonet = open("mobile");
        assertEquals(ConfirmActivity.class.getName(), nonet.getComponent().getClassName());
        assertEquals("nonet", nonet.getStringExtra("source"));
        assertEquals("สยามโมบาย", nonet.getStringExtra("main"));
        // After starting the nonet confirm, the search finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** The terms logged so far (the log is shared by the whole run). */
    private List<String> searchLogs() {
        List<String> terms = new ArrayList<>();
        for (Map<String, String> r : TestSupport.server().received("analytic.php/log"))
            if ("SEARCH_ON_PORTAL".equals(r.get("event")))
                terms.add(r.get("value"));
        return terms;
    }

    @Test
    public void aSearchTermIsLoggedAfterThreeSecondsOfQuiet() {
        search.setQuery("ba", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        search.setQuery("bank", false);
        // "bank" was set 1000 ms after "ba", so after 2999 ms more neither has been logged. Each
        // change restarts the quiet time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(searchLogs().toString(), searchLogs().contains("ba") || searchLogs().contains("bank"));
        // This 1 ms completes 3000 ms of quiet since "bank", which is logged once. "ba" is never
        // logged because its wait was cut short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        TestSupport.waitFor(() -> searchLogs().contains("bank"));
        assertEquals(1, Collections.frequency(searchLogs(), "bank"));
        assertFalse(searchLogs().contains("ba"));
    }
}
