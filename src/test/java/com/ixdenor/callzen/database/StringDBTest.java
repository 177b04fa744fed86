/*
 * Syncs a language pack through StringDB, reloads StringCache, and checks the lookups. A known key
 * gives its text, and an unknown key gives "missing key : " followed by the key, while the Sync
 * callback reports "1".
 */
package com.ixdenor.callzen.database;

import static org.junit.Assert.assertEquals;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StringDBTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.pool();
    }

    @Test
    public void syncedPackIsWhatStringCacheAnswers() {
        // The language prefix is set before Sync, and the expected "Close" text depends on it.
        CallZen.pref.edit().putString("Current_Language_DB_Prefix", "en").commit();
        List<String> replies = new ArrayList<>();
        StringDB.getInstance(CallZen.getAppContext()).Sync(replies::add);
        TestSupport.waitFor(() -> !replies.isEmpty());
        // The reload runs only after the callback has fired, so the cache reads the data that was
        // just synced.
        StringCache.reload();

        assertEquals("1", replies.get(0));
        assertEquals("Close", StringCache.get("CLOSE"));
        assertEquals("missing key : NO_SUCH_KEY", StringCache.get("NO_SUCH_KEY"));
    }
}
