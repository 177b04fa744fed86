/*
 * Builds PortalActivity after the server pool and portal database are filled from the server in
 * TestSupport, then checks the expandable company list and its icons, what opening a company
 * starts, the failure and offline path, adding favourites by long press, the navigation drawer,
 * and asking again for declined permissions. setUp works in a fixed order: reset the app, store
 * the pool, run PortalDB.UPDATEALL and wait for it, clear the server's received records, and only
 * then create the activity. This way the list is built from loaded data and request checks count
 * only the activity's own calls. tearDown removes the targets.tsv and portal.tsv overrides some
 * tests set on the shared server. open expands a group, drains pending intents and clicks a child
 * by its flat position.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.manager.RecentManager;
import com.ixdenor.callzen.manager.ServerManager;
import com.zalnolia.callzen.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    private PortalActivity portal;
    private ExpandableListView list;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // Glide's memory cache outlives a test in the sandbox.
        Glide.tearDown();
        // The callback is ignored. Completion is detected by polling for the stored ServerPool_v12
        // preference.
        ServerManager.UpdatePool(r -> { });
        TestSupport.waitFor(() -> !CallZen.pref.getString("ServerPool_v12", "").isEmpty());
        List<String> done = new ArrayList<>();
        // UPDATEALL reports through its callback, and the wait ends as soon as any result has been
        // added.
        PortalDB.getInstance().UPDATEALL(done::add);
        TestSupport.waitFor(() -> !done.isEmpty());
        // Clearing after the loads means later checks on the iconImage and image requests count
        // only what the activity asked for.
        TestSupport.server().clearReceived();
        portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        list = portal.findViewById(R.id.portal_list);
    }

    @After
    public void tearDown() {
        TestSupport.server().setData("targets.tsv", null);
        TestSupport.server().setData("portal.tsv", null);
    }

    /**
     * Compares constant states: drawables loaded from the same resource share one, so this tells
     * whether the view shows that resource without comparing pixels. An empty view gives false.
     */
    private boolean shows(View row, int id, int drawable) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        return d != null && d.getConstantState() == portal.getDrawable(drawable).getConstantState();
    }

    @Test
    public void listsTheGroupsAndCompaniesWithTheirHeadersAndIcons() {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Three groups in total. Only the first starts expanded.
        assertEquals(3, a.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        View header = a.getGroupView(0, true, null, list);
        assertEquals("โทรคมนาคม", ((TextView) header.findViewById(R.id.group_title)).getText().toString());
        assertTrue(shows(header, R.id.group_bgimage, R.drawable.group_header_1));
        // The hidden company 6 of the group is left out.
        assertEquals(2, a.getChildrenCount(0));
        View first = a.getChildView(0, 0, false, null, list);
        assertEquals("สยามโมบาย", ((TextView) first.findViewById(R.id.child_title)).getText().toString());
        assertEquals("Siam Mobile", ((TextView) first.findViewById(R.id.child_subtitle)).getText().toString());

        // Group icon for a company without image, the server's icon for one without a cached file.
        assertTrue(shows(a.getChildView(1, 1, false, null, list), R.id.child_icon, R.drawable.group_icon_2));
        // The downloaded icon is saved in the private iconImage directory as 501.png, and the file
        // appearing shows the download has finished.
        File cached = new File(portal.getDir("iconImage", Context.MODE_PRIVATE), "501.png");
        TestSupport.waitFor(cached::exists);
        Map<String, String> asked = TestSupport.server().received("iconImage").get(0);
        // The icon request's screen parameter must equal CallZen.getDensity for this activity.
        assertEquals(CallZen.getDensity(portal), asked.get("screen"));
        // The newicon URL is fetched for company 2.
        TestSupport.waitFor(() -> !TestSupport.server().received("image").isEmpty());
        assertEquals("/images/601.png", TestSupport.server().received("image").get(0).get("_path"));
        // Once cached, the file is shown and the server is not asked again.
        TestSupport.server().clearReceived();
        // Rebinding the row after the log was cleared must show the cached file without a new
        // iconImage request.
        ImageView icon = a.getChildView(0, 0, false, null, list).findViewById(R.id.child_icon);
        TestSupport.waitFor(() -> icon.getDrawable() != null);
        assertTrue(TestSupport.server().received("iconImage").isEmpty());
    }

    private Intent open(int group, int child) {
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // Flat positions count group headers and the children of expanded groups above the row, so
        // the position is computed only after expanding and idling.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Empties the queue of started intents, such as the one from the permission request, so
        // that the next intent read comes from the click.
        while (shadowOf(portal).getNextStartedActivity() != null) {
            // the permission request's intent
        }
        list.performItemClick(null, flat, 0);
        Intent[] next = new Intent[1];
        // The lambda stores the intent that ended the wait, because getNextStartedActivity removes
        // it from the queue.
        TestSupport.waitFor(() -> (next[0] = shadowOf(portal).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void openingACompanyFollowsItsTargetTypeAndAddsItToRecents() {
        Intent tree = open(0, 0);
        assertEquals(TreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("11", tree.getStringExtra("dataid"));
        assertTrue(tree.getStringExtra("data").startsWith("<"));
        assertTrue(tree.getBooleanExtra("should_show_rating", false));
        Intent graph = open(0, 1);
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertTrue(graph.getStringExtra("data").startsWith("{") || graph.getStringExtra("data").startsWith("["));
        Intent confirm = open(1, 0);
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("maintenance", confirm.getStringExtra("source"));
        assertEquals("ธนาคารกรุงใต้", confirm.getStringExtra("main"));
        // Each of the three opens added a recent, including the maintenance one, and the last one
        // opened, company 3, comes first.
        assertEquals("3", RecentManager.get().get(0).id);
        assertEquals(3, RecentManager.get().size());
        // Unlike the no-network path, opening a company leaves the portal running.
        assertFalse(portal.isFinishing());
    }

    @Test
    public void aCompanyOfAGroupTheAppHasNoArtForIsListedAndOpens() throws Exception {
        // Reads the server's portal.tsv by a path relative to the working directory and appends
        // company 7 in group 9, a group the app has no art for.
        String tsv = new String(Files.readAllBytes(Paths.get("stubs/server/data/standin/server/portal.tsv")), StandardCharsets.UTF_8);
        TestSupport.server().setData("portal.tsv", tsv + "7\tกรมเมือง\tCity Office\t024440000\t11\t9\tราชการ\t0\t1\tcity\t0\t0\t\n");
        List<String> done = new ArrayList<>();
        PortalDB.getInstance().UPDATEALL(done::add);
        TestSupport.waitFor(() -> !done.isEmpty());
        portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        list = portal.findViewById(R.id.portal_list);
        // Index 3 is the added fourth group. Binding its header must work without header art.
        list.getExpandableListAdapter().getGroupView(3, true, null, list);
        Intent tree = open(3, 0);
        assertEquals("11", tree.getStringExtra("dataid"));
        // gResId 0 means no header drawable, and TreeActivity must still set up with it.
        assertEquals(0, tree.getIntExtra("gResId", -1));
        Robolectric.buildActivity(TreeActivity.class, tree).setup();
    }

    private void assertNoNet(Intent confirm) {
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("nonet", confirm.getStringExtra("source"));
        assertEquals("ธนาคารออมสุข", confirm.getStringExtra("main"));
        // After starting the no-network confirm, the portal finishes itself.
        assertTrue(portal.isFinishing());
    }

    @Test
    public void aFailedOrOfflineLoadOpensTheNoNetworkScreenWithTheCompanyName() {
        // With this targets data, loading the menu of the company at group 1, child 1 fails and
        // leads to the nonet screen.
        TestSupport.server().setData("targets.tsv", "ntid\n22\n");
        assertNoNet(open(1, 1));
        portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        list = portal.findViewById(R.id.portal_list);
        ConnectivityManager cm = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same company leads to the same nonet screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNoNet(open(1, 1));
        // Neither failed open adds the company to recents.
        assertTrue(RecentManager.get().isEmpty());
    }

    @Test
    public void longPressAddsACompanyToTheFavourites() {
        list.expandGroup(2);
        shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        // ListView children are only the visible rows, so the child index is the flat position
        // minus the first visible position.
        list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first context-menu item adds the company to favourites, and the toast quotes its
        // name.
        shadowOf(menu).clickOnItem(0);
        assertTrue(FavoriteManager.has("5"));
        assertEquals("Add 'แอร์สยาม' to favorite.", ShadowToast.getTextOfLatestToast());
    }

    /** Installs an app whose activity views URIs of the scheme. */
    private void handles(String app, String scheme) {
        // The ".Main" suffix only gives each installed app a distinct component name.
        ComponentName c = new ComponentName(app, app + ".Main");
        shadowOf(portal.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(portal.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void theDrawerOpensFromTheMenuIconAndItsItemsOpenTheirScreens() {
        Toolbar toolbar = portal.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is an ImageButton child, and clicking it starts opening
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = portal.findViewById(R.id.drawer_layout);
        // The drawer slides in as frames are drawn.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView items = (ListView) portal.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(7, items.getCount());
        // Items that open other screens do not change the checked item, so position 0 stays
        // checked.
        assertEquals(0, items.getCheckedItemPosition());
        items.performItemClick(null, 1, 1);
        assertEquals(FavRecentActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, items.getCheckedItemPosition());
        items.performItemClick(null, 6, 6);
        assertEquals("com.ixdenor.callzen.activity.news.NewsListActivity",
                shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        // The store: the market app when there is one, else the web page.
        shadowOf(portal.getApplication()).checkActivities(true);
        handles("web", "http");
        // With only an http handler installed, item 5 starts the store's web page.
        items.performItemClick(null, 5, 5);
        assertEquals("http://play.google.com/store/apps/details?id=" + portal.getPackageName(),
                shadowOf(portal).getNextStartedActivity().getDataString());
        handles("market", "market");
        // Once a market handler is installed, item 4 starts the market URI.
        items.performItemClick(null, 4, 4);
        assertEquals("market://details?id=" + portal.getPackageName(), shadowOf(portal).getNextStartedActivity().getDataString());

        shadowOf(portal).clickMenuItem(R.id.action_search);
        assertEquals(PortalSearchActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeclinedPermissionIsExplainedAndAskedAgain() {
        // The request made at start asks for six permissions. Its request code is reused to answer
        // it.
        String[] asked = shadowOf(portal).getLastRequestedPermission().requestedPermissions;
        assertEquals(6, asked.length);
        int code = shadowOf(portal).getLastRequestedPermission().requestCode;
        for (String p : asked)
            shadowOf(portal.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        portal.onRequestPermissionsResult(code, asked, denied);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We need your permission", shadowOf(explain).getTitle().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button asks again, and the new request starts with
        // READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
    }
}
