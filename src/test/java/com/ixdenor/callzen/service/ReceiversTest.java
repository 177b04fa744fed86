package com.ixdenor.callzen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.manager.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** UninstallIntentReceiver, BootListener and PushManager as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The first receiver the package manager resolves for the intent; when none matches, get(0) on
     * the empty list throws and the test fails.
     */
    private String receiverOf(Intent intent) {
        return app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
    }

    @Test
    public void uninstallOfThisAppIsCounted() {
        Intent restart = new Intent(Intent.ACTION_QUERY_PACKAGE_RESTART, Uri.parse("package:" + app.getPackageName()))
                .putExtra(Intent.EXTRA_PACKAGES, new String[]{"org.example.other", app.getPackageName()});
        assertEquals(UninstallIntentReceiver.class.getName(), receiverOf(restart));
        // Robolectric registers manifest receivers by action only, so a broadcast with data misses them
        new UninstallIntentReceiver().onReceive(app, restart);
        // The record arrives asynchronously, so this runs the main looper until the server has an
        // analytics record with event UNINSTALL, failing after waitFor's 15-second limit.
        TestSupport.waitFor(() -> server.received("analytic.php/log").stream().anyMatch(r -> "UNINSTALL".equals(r.get("event"))));
    }

    @Test
    public void bootAndPushReceiversDoNothing() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootListener.class.getName(), receiverOf(boot));
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(app, PushManager.class), PackageManager.GET_META_DATA).exported);
        // the app's own start leaves its services in the list; nothing else is started
        while (shadowOf(app).getNextStartedService() != null) ;
        app.sendBroadcast(boot);
        // Runs the broadcast's delivery on the main looper, so both null checks see whatever
        // onReceive started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
