/*
 * Drives MessagingService by starting it with the intents Firebase Messaging delivers. A new-token
 * intent must register the device with the server. A message from the expected sender must report
 * its receipt and post a big-picture notification that opens its deep link. A message from any
 * other sender must leave no notification and no receipt.
 */
package com.ixdenor.callzen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.deeplink.DeeplinkActivity;
import com.ixdenor.callzen.manager.AppStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import standin.server.StandInServer;

/** MessagingService, delivered to through the Firebase Messaging stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private StandInServer server;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // The shadow exposes every posted notification, so the tests can count them.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        TestSupport.pool();
    }

    private void deliver(Intent intent) {
        // create() followed by startCommand(0, 1) hands the intent to the service the way the
        // system starts it.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private boolean sent(String endpoint, String field, String value) {
        for (Map<String, String> r : server.received(endpoint))
            if (value.equals(r.get(field)) && AppStateManager.getUUID().equals(r.get("install_id")))
                return true;
        return false;
    }

    @Test
    public void newTokenRegistersTheDevice() {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-6a"));
        TestSupport.waitFor(() -> sent("identity.php/device", "fcm_token", "token-6a"));
    }

    @Test
    public void messagePostsAPictureNotificationThatOpensItsDeepLink() throws Exception {
        // img_url points at the test server's host, so the picture can actually be downloaded. The
        // EXTRA_PICTURE check below depends on that download.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "YOUR_FCM_SENDER_ID")
                .putExtra("id", "n-61").putExtra("title", "Hot news").putExtra("body", "Read it now")
                .putExtra("deeplink", "callzen://news").putExtra("img_url", "https://" + server.apiHost() + "/images/701.png"));
        // The receipt report and the notification each arrive asynchronously, so each is waited
        // for on its own.
        TestSupport.waitFor(() -> sent("engagement.php/received", "notification_id", "n-61"));
        TestSupport.waitFor(() -> notifications.size() == 1);

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(AppChannel.OTHER_CHANNEL, n.getChannelId());
        assertEquals("Hot news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read it now", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

        // Sending the PendingIntent and idling the main looper runs the activity start. The
        // started intent carries VIEW, the link as its data and the id extra, and it resolves to
        // DeeplinkActivity.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("callzen://news"), open.getData());
        assertEquals("n-61", open.getStringExtra("id"));
        assertEquals(DeeplinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void messageFromAnotherSenderIsDropped() throws Exception {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/other")
                .putExtra("id", "n-62").putExtra("title", "Spam"));
        // A drop gives no signal to wait for, so the test idles the main looper, allows 300 ms for
        // background work, and idles again before asserting that nothing happened.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertTrue(server.received("engagement.php/received").stream().noneMatch(r -> "n-62".equals(r.get("notification_id"))));
    }
}
