/*
 * Checks the screen that lists favourite and recent companies as two groups of an
 * ExpandableListView, filled from PortalDB rows, FavoriteManager and RecentManager. Each test
 * seeds those stores before calling open(), because the list is read after the activity starts.
 * Taps go through AppData helpers and the started Intent is read back. The tests cover the online
 * path to TreeActivity or GraphActivity, the offline path to a nonet ConfirmActivity, deleting a
 * favourite from the long-press menu, and the navigation drawer.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.activity.news.NewsListActivity;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.manager.RecentManager;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavRecentActivityTest {
    private FavRecentActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        AppData.load();
    }

    /**
     * Builds and resumes the activity, then runs 100 ms of main-looper time so work posted during
     * setup finishes before the list is read.
     */
    private void open() {
        activity = Robolectric.buildActivity(FavRecentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list = activity.findViewById(R.id.favrecent_list);
    }

    /**
     * Collects client ids of one group's children in adapter order; group 0 is favourites and
     * group 1 recents, as the first test asserts.
     */
    private List<String> ids(int group) {
        List<String> ids = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int c = 0; c < adapter.getChildrenCount(group); c++)
            ids.add(((client) adapter.getChild(group, c)).id);
        return ids;
    }

    @Test
    public void listsTheFavouritesInOrderAndTheLastTenRecentsNewestFirst() {
        // Adds companies 7 to 12 to PortalDB so all twelve recent ids below resolve to rows.
        for (int i = 7; i <= 12; i++)
            PortalDB.getInstance().ADD("" + i, "บริษัท " + i, "Company " + i, "0299900" + i, "11", "3", "สายการบิน", "0", "1", "", "0", "0", "");
        // Favourites keep insertion order, so the group reads 3 then 1.
        FavoriteManager.add("3");
        FavoriteManager.add("1");
        // Recents are added 1 through 12. The list keeps only the newest ten, newest first, so it
        // reads 12 down to 3, and ids 1 and 2 drop out even though 1 is a favourite.
        for (int i = 1; i <= 12; i++)
            RecentManager.add("" + i);
        open();

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(StringCache.get("TXT_FAV"), adapter.getGroup(0));
        assertEquals(StringCache.get("TXT_RECENT"), adapter.getGroup(1));
        assertEquals(List.of("3", "1"), ids(0));
        assertEquals(List.of("12", "11", "10", "9", "8", "7", "6", "5", "4", "3"), ids(1));
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        // Row 1 of the favourites is id 1, and its subtitle view shows that company's name, Siam
        // Mobile.
        TextView sub = adapter.getChildView(0, 1, false, null, list).findViewById(R.id.child_subtitle);
        assertEquals("Siam Mobile", sub.getText().toString());
    }

    @Test
    public void aTapOpensTheCompanyAndOnlyAFavouriteTapCountsAsRecent() {
        // Id 1 is a favourite and id 2 a recent. Tapping the favourite opens TreeActivity with
        // data id 11 and puts id 1 first in recents. Tapping recent id 2 opens GraphActivity with
        // data id 12, yet recents still start with 1, so a tap in the recent group does not re-add
        // its id.
        FavoriteManager.add("1");
        RecentManager.add("2");
        open();

        AppData.clickChild(list, 0, 0);
        Intent tree = AppData.nextStarted(activity);
        assertEquals(TreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("11", tree.getStringExtra("dataid"));
        assertEquals("จันทร์-ศุกร์ 08:00-20:00", tree.getStringExtra("time_message"));
        assertEquals(R.drawable.group_header_1, tree.getIntExtra("gResId", 0));
        assertEquals("1", RecentManager.get().get(0).id);

        AppData.clickChild(list, 1, 0);
        Intent graph = AppData.nextStarted(activity);
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("12", graph.getStringExtra("dataid"));
        assertEquals("1", RecentManager.get().get(0).id);
    }

    @Test
    public void offlineATapOpensTheNoNetworkConfirm() {
        FavoriteManager.add("1");
        open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap skips the company screens. It starts ConfirmActivity
        // with source nonet and the company's main name, and the list screen finishes.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppData.clickChild(list, 0, 0);
        Intent nonet = AppData.nextStarted(activity);
        assertEquals(ConfirmActivity.class.getName(), nonet.getComponent().getClassName());
        assertEquals("nonet", nonet.getStringExtra("source"));
        assertEquals("สยามโมบาย", nonet.getStringExtra("main"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressDeleteRemovesAFavourite() {
        FavoriteManager.add("1");
        FavoriteManager.add("3");
        RecentManager.add("3");
        open();

        // Maps group 0 child 1 (id 3) to a flat list position, then subtracts the first visible
        // position to get the child view index that the context menu needs.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        assertTrue(list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition())));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
        // Choosing Delete removes id 3 from favourites only; it stays in recents.
        shadowOf(menu).clickOnItem(0);

        assertEquals(List.of("1"), ids(0));
        assertEquals(List.of("3"), ids(1));
        assertEquals(1, FavoriteManager.get().size());
    }

    @Test
    public void theDrawerOpensFromTheToolbarAndLeadsToTheOtherScreens() {
        open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // android.R.id.home is the toolbar's home button, and selecting it opens the drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The drawer slides in frame by frame; nothing draws here, so step its frames by hand.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView items = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Item 1 is checked as the current screen, so clicking it starts nothing. Items 6 and 4
        // lead to the news list and to the store page for this package.
        assertEquals(1, items.getCheckedItemPosition());
        items.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        items.performItemClick(null, 6, 6);
        assertEquals(NewsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        items.performItemClick(null, 4, 4);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
