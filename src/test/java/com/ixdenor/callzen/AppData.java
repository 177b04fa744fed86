package com.ixdenor.callzen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.database.StringDB;

/**
 * A new install filled from the stand-in server (server pool, language pack and portal list), and
 * two steps the screen tests share.
 */
public final class AppData {
    private AppData() {
    }

    public static void load() {
        TestSupport.resetApp();
        TestSupport.pool();
        final String[] got = new String[3];
        StringDB.getInstance(CallZen.context).Sync(r -> got[1] = r);
        TestSupport.waitFor(() -> got[1] != null);
        PortalDB.getInstance().UPDATEALL(r -> got[2] = r);
        TestSupport.waitFor(() -> got[2] != null);
    }

    /** Taps a row of an expanded group. */
    public static void clickChild(ExpandableListView list, int group, int child) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    /** The next screen the activity starts, once the request before it has come back. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
