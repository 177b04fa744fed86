/*
 * Adds twelve portal rows before each test, with ids 1 to 12 and numbers "02000000" plus the id.
 * FavoriteManager and RecentManager store ids, and their get() returns client rows whose ids are
 * compared. The tests cover ordering, re-adding, removal, the ten-item cap for recents, and
 * migration from older preference keys.
 */
package com.ixdenor.callzen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.PortalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteRecentManagerTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
        for (int i = 1; i <= 12; i++) {
            // Row 3 gets the number "020000003", which the migration test relies on.
            PortalDB.getInstance().ADD("" + i, "name" + i, "", "02000000" + i, "" + i, "1", "group", "0", "1", "", "0", "0", "");
        }
    }

    private static List<String> ids(List<client> clients) {
        List<String> ids = new ArrayList<>();
        for (client c : clients) {
            ids.add(c.id);
        }
        return ids;
    }

    @Test
    public void favouritesKeepOrderMoveReAddedToTheEndAndRemove() {
        // Adding 3, then 1, then 3 gives [1, 3]: re-adding an existing id moves it to the end
        // instead of duplicating it.
        FavoriteManager.add("3");
        FavoriteManager.add("1");
        FavoriteManager.add("3");
        assertEquals(List.of("1", "3"), ids(FavoriteManager.get()));
        assertTrue(FavoriteManager.has("1"));

        // remove returns true only when the id was present, so the second call returns false.
        assertTrue(FavoriteManager.remove("1"));
        assertFalse(FavoriteManager.remove("1"));
        assertEquals(List.of("3"), ids(FavoriteManager.get()));
    }

    @Test
    public void oldFavouritesAndRecentsAreMigratedBeforeTheOnesSavedSince() {
        // The V2 lists hold phone numbers and the V5 lists hold ids. "020000003" maps to row 3,
        // and "029999999" matches no row, so it is dropped. Favourites put the migrated 3 before
        // the saved 5, while recents come newest first, giving [5, 3].
        PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).edit()
                .putString("favListV2", "[\"020000003\",\"029999999\"]").putString("favListV5", "[\"5\"]")
                .putString("recentListV2", "[\"020000003\",\"029999999\"]").putString("recentListV5", "[\"5\"]").commit();
        assertEquals(List.of("3", "5"), ids(FavoriteManager.get()));
        assertEquals(List.of("5", "3"), ids(RecentManager.get()));
    }

    @Test
    public void recentsComeNewestFirstAndKeepTheLastTen() {
        // Adding 1 to 12 leaves 12 down to 3, because 1 and 2 fall past the cap of ten. Adding 5
        // again moves it to the front without growing the list, giving 5, 12, 11, 10, 9, 8, 7, 6,
        // 4, 3.
        for (int i = 1; i <= 12; i++) {
            RecentManager.add("" + i);
        }
        RecentManager.add("5");
        List<String> recent = ids(RecentManager.get());
        assertEquals(10, recent.size());
        assertEquals(List.of("5", "12", "11", "10", "9", "8", "7", "6", "4", "3"), recent);
    }
}
