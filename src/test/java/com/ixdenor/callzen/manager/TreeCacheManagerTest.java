/*
 * Adds a tree cache under "12", removes it, and checks that reading it returns null and that it no
 * longer exists.
 */
package com.ixdenor.callzen.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixdenor.callzen.application.CallZen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeCacheManagerTest {
    @Test
    public void removedCacheNoLongerExists() {
        Context context = CallZen.getAppContext();
        TreeCacheManager.addCache(context, "12", "<tree/>");
        TreeCacheManager.removeCacheByID(context, "12");
        assertNull(TreeCacheManager.getCacheByID(context, "12"));
        assertFalse(TreeCacheManager.isCacheExist(context, "12"));
    }
}
