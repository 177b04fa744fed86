/*
 * Stores one string per portal ID in the default SharedPreferences, under "PortalCacheID" followed
 * by the ID, e.g. ID "42" maps to key "PortalCacheID42". Callers can add, read, remove or test for
 * an entry, and writes commit synchronously. getCacheByID returns null when nothing is stored.
 * isCacheExist returns true for any stored value, including an empty string.
 */
package com.ixdenor.callzen.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdenor.callzen.application.CallZen;

public class PortalCacheManager {
        private static final String LOGTAG = "PortalCacheManager";


        public static void addCache(String PortalID, String Data) {

                Log.i(LOGTAG, "addCache " + PortalID);

                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).edit();
                prefEditor.putString("PortalCacheID" + PortalID, Data);
                prefEditor.commit();
        }

        public static void removeCacheByID (String PortalID) {

                Log.i(LOGTAG, "removeCacheByID " + PortalID);

                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).edit();
                prefEditor.remove("PortalCacheID" + PortalID);
                prefEditor.commit();
        }

        public static String getCacheByID(String PortalID) {

                Log.i("TreeCacheManager", "getCacheByID " + PortalID);
                return PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).getString("PortalCacheID" + PortalID, null);
        }

        public static boolean isCacheExist(String PortalID) {

                Log.i("TreeCacheManager", "isCacheExist " + PortalID);

                String cache = PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).getString("PortalCacheID" + PortalID, null);

                if (cache != null) {
                        return true;
                } else {
                        return false;
                }
        }
}
