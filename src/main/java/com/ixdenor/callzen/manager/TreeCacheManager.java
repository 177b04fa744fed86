/*
 * Stores, reads and deletes cached tree data as strings in the default shared preferences, one
 * entry per id under the key treeCacheID followed by the id. Writes use commit, so they are saved
 * before the method returns.
 */
package com.ixdenor.callzen.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class TreeCacheManager {

    private final static String LOGTAG = "TreeCacheManager";

    static public void addCache(Context context, String id, String data) {
        Log.i(LOGTAG, "addCache " + id);
        Log.i(LOGTAG, "data " + data);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        // Replaces any earlier data cached under the same id.
        spe.putString("treeCacheID" + id, data);
        spe.commit();
    }

    static public void removeCacheByID(Context context, String id) {
        Log.i(LOGTAG, "removeCacheByID " + id);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.remove("treeCacheID" + id);
        spe.commit();
    }

    static public String getCacheByID(Context context, String id) {
        Log.i(LOGTAG, "getCacheByID " + id);
        String cache = PreferenceManager.getDefaultSharedPreferences(context).getString("treeCacheID" + id, "");
        // An empty stored string is treated as absent and gives null.
        if(cache.length()>0)
            return cache;
        else
            return null;
    }

    static public boolean isCacheExist(Context context, String id) {
        Log.i(LOGTAG, "isCacheExist " + id);
        // Uses a null default, so unlike getCacheByID an entry holding an empty string counts as
        // existing.
        if(PreferenceManager.getDefaultSharedPreferences(context).getString("treeCacheID" + id, null) == null) {
            Log.i(LOGTAG, "isCacheExist No");
            return false;
        } else {
            Log.i(LOGTAG, "isCacheExist Yes");
            return true;
        }
    }

}
