// Stand-in for Crashlytics (com.crashlytics.android, Fabric SDK), which is not served here.
// Keeps the custom keys and writes each non-fatal report, with the keys, to the device log.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new TreeMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal " + keys, throwable);
    }
}
