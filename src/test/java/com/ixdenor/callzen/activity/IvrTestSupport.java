package com.ixdenor.callzen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.google.gson.Gson;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.database.StringDB;
import com.zalnolia.callzen.beta.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared steps of the call-menu, confirm, survey and vote tests. */
public final class IvrTestSupport {
    private IvrTestSupport() {
    }

    /**
     * Stores the server pool, as the app's start does, then loads the language pack from the
     * stand-in server into a fresh StringDB and StringCache.
     */
    public static void strings() throws Exception {
        TestSupport.pool();
        Field f = StringDB.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        StringCache.reload();
        final String[] done = {null};
        StringDB.getInstance(CallZen.getAppContext()).Sync(r -> done[0] = r);
        TestSupport.waitFor(() -> done[0] != null);
    }

    /** A data file of the stand-in server (its call trees and graphs). */
    public static String data(String name) throws IOException {
        try (InputStream in = IvrTestSupport.class.getResourceAsStream("/standin/server/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The intent the portal builds for a company's call menu. */
    public static Intent menu(Class<?> screen, String id, String name, String number, String data) {
        client c = new client();
        c.id = id;
        c.name = name;
        c.number = number;
        c.image = "0";
        c.group_img = "1";
        return new Intent(CallZen.getAppContext(), screen).putExtra("client", new Gson().toJson(c))
                .putExtra("data", data).putExtra("dataid", id).putExtra("gResId", R.drawable.group_header_1)
                .putExtra("should_show_rating", true);
    }

    /** Taps data row i (the list's first row is the header's placeholder). */
    public static void tap(ListView list, int i) {
        list.performItemClick(null, i + QuickReturnAdapter.PLACEHOLDER_ROWS, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the data rows shown. */
    public static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = QuickReturnAdapter.PLACEHOLDER_ROWS; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.child_title)).getText().toString());
        }
        return titles;
    }

    /** Analytics records (analytic.php/log) of one event or stat type, oldest first. */
    public static List<Map<String, String>> logs(String event) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : TestSupport.server().received("analytic.php/log"))
            if (event.equals(r.get("event")))
                result.add(r);
        return result;
    }
}
