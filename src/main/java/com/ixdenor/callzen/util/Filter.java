package com.ixdenor.callzen.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Filter {

    /**
     * The extra as a String, or "" when the intent has no such extra.
     */
    public static String intentString(Intent intent, String key) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The preference as a String, or "" when it is not set.
     */
    public static String prefString(SharedPreferences pref, String key) {
        Object value = pref.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
