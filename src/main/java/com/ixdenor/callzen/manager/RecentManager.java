/*
 * Keeps the ten most recently used company IDs in a static LinkedList, oldest at the head and
 * newest at the tail. The list is saved as JSON in the default SharedPreferences. add moves an ID
 * to the tail and evicts the head when the list is full. get walks from tail to head, resolving
 * each ID through PortalDB. load runs on first use and first performs a one-time migration from an
 * older phone-number list.
 */
package com.ixdenor.callzen.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.PortalDB;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RecentManager {
    private static final String LOGTAG = "RecentManager";

    private static final int MAXSIZE = 10;
    private static LinkedList<String> LIST;

    private static final String prefKey = "recentListV5";

    public static void add(String id) {
        if (LIST == null) {
            load();
        }
        // Removing first keeps each ID once and avoids an eviction when the ID is already present.
        // Example: full [1..10] plus 5 leaves ten items with 5 last, while plus 11 evicts 1.
        LIST.remove(id);
        if (LIST.size() == MAXSIZE) {
            LIST.removeFirst();
        }
        LIST.addLast(id);
        save();
    }

    public static ArrayList<client> get() {
        if (LIST == null) {
            load();
        }

        ArrayList<client> items = new ArrayList<>();
        // The descending iterator returns the newest first, unlike favourites, which keep
        // insertion order.
        Iterator<String> i  = LIST.descendingIterator();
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

    private static void load() {
        backwardCompat();
        // An empty or missing preference leaves an empty list rather than null.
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
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(CallZen.context).edit();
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
        prevV = pref.getInt("recentListVersionCode", 4);
        // When the stored marker equals the running version code, e.g. 5 and 5, there is nothing
        // to migrate.
        if (prevV == currentV) return;
        // Converts phone numbers stored under recentListV2 to IDs once, from version code 5 on
        // (numbers no longer on the portal are dropped, recents already under prefKey follow
        // them), then records 5 as the marker.
        if (prevV <= 4 && currentV >= 5) {
            String json = pref.getString("recentListV2", "");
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
                // Recents already saved under prefKey are moved after the migrated ones, e.g.
                // [A,B] and saved [B,C] give [A,B,C].
                LinkedList<String> saved = gson.fromJson(pref.getString(prefKey, "[]"), type);
                for (String id : saved) {
                    LIST.remove(id);
                    LIST.add(id);
                }
                save();
                // LIST is cleared so that load rebuilds it from the JSON just saved.
                LIST = null;
            }
            // The marker is written even when no old list existed, so the migration is not tried
            // again.
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt("recentListVersionCode", 5);
            prefEditor.commit();
        }

    }
}
