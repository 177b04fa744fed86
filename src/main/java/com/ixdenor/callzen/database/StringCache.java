/*
 * Serves display strings by key from an in-memory map, loaded once from StringDB on first use.
 * reload drops both references, so the next get rebuilds them from the table. A key that is
 * absent, or that maps to null, returns "missing key : " followed by the key.
 */
package com.ixdenor.callzen.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdenor.callzen.application.CallZen;

import java.util.Map;

public class StringCache {
    private static final String LOGTAG = "StringCache";
    private static Context context;
    private static StringDB DB;
    private static Map<String,String> CACHE;
    private SharedPreferences sharedPrefs;
    public static String get(String input){
        if (DB == null){
            context = CallZen.context;
            DB = StringDB.getInstance(context);
        }
        if (CACHE == null){
            CACHE = DB.getStringList();
        }
        if (CACHE.get(input) != null){
            return CACHE.get(input);
        } else {
            return "missing key : "+input;
        }
    }
    public static void reload(){
        DB = null;
        CACHE = null;
    }
}
