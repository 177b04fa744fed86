/*
 * Keeps the user's favourite companies as an ordered list of portal IDs. The list is cached in a
 * static LinkedList and stored as JSON under one key of the default SharedPreferences. Each public
 * method loads the list on first use, and load first runs a one-time migration from an older list
 * of phone numbers. add and remove rewrite the whole list after every change. get resolves each ID
 * through PortalDB in insertion order.
 */
package com.ixdenor.callzen.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.stat.StatHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class FavoriteManager {
    private static final String LOGTAG = "FavoriteManager";

    private static LinkedList<String> LIST;

    private static final String prefKey = "favListV5";


    public static void add(String id) {
        // The statistic is recorded even when the ID is already a favourite.
        StatHelper.put(StatHelper.SAVE_FAVORITE, id,"");
        if (LIST == null) {
            load();
        }
        // Removing before addLast keeps each ID at most once and moves a re-added favourite to the
        // end, e.g. [a,b,c] plus b gives [a,c,b].
        LIST.remove(id);
        LIST.addLast(id);
        save();
    }

    public static boolean remove(String id) {
        if (LIST == null) {
            load();
        }
        // LinkedList.remove matches with equals, so this is case-sensitive, while has ignores
        // case. It removes only the first match.
        boolean removed = LIST.remove(id);
        // The list is saved even when nothing was removed.
        save();
        return removed;
    }

    public static ArrayList<client> get() {
        if (LIST == null) {
            load();
        }

        ArrayList<client> items = new ArrayList<>();
        Iterator<String> i  = LIST.iterator();
        PortalDB portal = PortalDB.getInstance();
        while(i.hasNext()) {
            String id = i.next();
            Row row = portal.byID(id);
            // A company no longer on the portal is not listed
            if (row == null)
                continue;
            items.add(new client(row));
        }
        return items;
    }

    public static boolean has(String id) {
        if (LIST == null) {
            load();
        }
        // Compares every stored ID with equalsIgnoreCase, so "AB" and "ab" count as the same
        // favourite here.
        for(String i : LIST) {
            if (i.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    private static void load() {
        // Migration runs before LIST is assigned, so the JSON it may have just written is what
        // this load reads.
        backwardCompat();
        // Starting from an empty list means a missing or empty preference yields an empty list
        // rather than null.
        LIST = new LinkedList<>();
        String json = PreferenceManager.getDefaultSharedPreferences(CallZen.context).getString(prefKey, "");
        if (json.length() != 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<LinkedList<String>>() {
            }.getType();
            LIST = gson.fromJson(json, type);
        }
    }

    private static void save() {
        Gson gson = new Gson();
        Type type = new TypeToken<LinkedList<String>>() {
        }.getType();
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext()).edit();
        prefEditor.putString(prefKey, gson.toJson(LIST, type));
        // commit blocks until the whole list is written.
        prefEditor.commit();
    }

    private static void backwardCompat() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CallZen.getAppContext());
        int currentV = 0;
        int prevV = 0;
        try {
            currentV = CallZen.versionCode;
        } catch (Exception e) {
            currentV = -1;
        }
        prevV = pref.getInt("favListVersionCode", 4);
        // Runs a one-time migration only when the running version code is 5 or above and the stored
        // marker is 4 or lower; a missing marker counts as 4. Old phone-number entries under
        // favListV2 are mapped to IDs, numbers no longer on the portal are dropped, favourites
        // already under prefKey follow them, and the marker is then set to 5.
        if (prevV <= 4 && currentV >= 5) {
            String json = pref.getString("favListV2", "");
            if (json.length() != 0) {
                Gson gson = new Gson();
                Type type = new TypeToken<LinkedList<String>>() {
                }.getType();
                LinkedList<String> oldList = gson.fromJson(json, type);
                LIST = new LinkedList<String>();
                PortalDB portal = PortalDB.getInstance();
                for (String number : oldList) {
                    Row row = portal.byPhoneNumber(number);
                    if (row == null)
                        continue;
                    client c = new client(row);
                    LIST.add(c.id);
                }
                // Favourites saved under prefKey since then are kept, after the old ones
                LinkedList<String> saved = gson.fromJson(pref.getString(prefKey, "[]"), type);
                // Example: old numbers map to [A,B] and prefKey holds [B,C]; B is removed and
                // re-added, then C is added, giving [A,B,C].
                for (String id : saved) {
                    LIST.remove(id);
                    LIST.add(id);
                }
                save();
                // LIST is cleared so that load rebuilds the list from the JSON just saved.
                LIST = null;
            }
            // The marker is written even when no old list existed, so the migration is not tried
            // again.
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt("favListVersionCode", 5);
            prefEditor.commit();
        }
    }
}
