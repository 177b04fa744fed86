/*
 * Checks the services that run alongside the app. MyPhoneStateListener records call start and end
 * times from its flags and call-state changes, stops listening once destroyed, and opens
 * TreeActivity for a known company number. ResourceManager downloads a queued resource into the
 * app's "image" folder, retrying after a cut-short attempt, and a second queueing of the same id
 * makes no further request. WatchDog starts ResourceManager. Started services are read from the
 * application shadow, which hands out each intent only once.
 */
package com.ixdenor.callzen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.activity.TreeActivity;
import com.ixdenor.callzen.database.PortalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** The services that run with the app: MyPhoneStateListener, WatchDog and ResourceManager. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    private List<String> startedServices() {
        // Each call pops one intent, so this drains the queue, and a later call returns only
        // services started since.
        List<String> started = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            started.add(i.getComponent().getClassName());
        return started;
    }

    @Test
    public void callListenerAndWatchDogStartWithTheApp() {
        List<String> started = startedServices();
        assertTrue(started.contains(MyPhoneStateListener.class.getName()));
        assertTrue(started.contains(WatchDog.class.getName()));
    }

    @Test
    public void callListenerRecordsTheFollowUpCall() throws Exception {
        // getInstance returns the running service object itself.
        MyPhoneStateListener listener = Robolectric.buildService(MyPhoneStateListener.class).create().startCommand(0, 1).get();
        assertSame(listener, MyPhoneStateListener.getInstance());
        // as ConfirmActivity marks the call it places after a dropped one
        listener.OFFHOOK1_FLAG = true;
        listener.IDLE1_FLAG = true;
        // Setting the call state through this shadow notifies the registered listeners.
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        // OFFHOOK records a start time, and the end time stays null until IDLE.
        assertNotNull(listener.getLastCallStart());
        assertNull(listener.getLastCallEnd());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Timestamps use this pattern with milliseconds and zone. The end must not be before the
        // start, and OFFHOOK1_FLAG is cleared once the full call completes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        assertFalse(format.parse(listener.getLastCallEnd()).before(format.parse(listener.getLastCallStart())));
        assertFalse(listener.OFFHOOK1_FLAG);
    }

    @Test
    public void destroyedCallListenerHearsNoMoreCalls() {
        // The service is destroyed before its flags are set. Neither the broadcast nor the state
        // change reaches it, so CATCH_FLAG stays false and no start is recorded.
        MyPhoneStateListener listener = Robolectric.buildService(MyPhoneStateListener.class).create().startCommand(0, 1).destroy().get();
        listener.OFFHOOK1_FLAG = true;
        listener.IDLE1_FLAG = true;
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "029999999"), null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listener.CATCH_FLAG);
        assertNull(listener.getLastCallStart());
    }

    @Test
    public void callToACompanyOfAnUnlistedGroupOpensItsMenu() {
        PortalDB.getInstance().ADD("7", "ใหม่", "New Group Co", "021119999", "11", "9", "ใหม่", "0", "1", "", "0", "0", "");
        MyPhoneStateListener listener = Robolectric.buildService(MyPhoneStateListener.class).create().startCommand(0, 1).get();
        // The receiver is invoked directly rather than broadcast. The OFFHOOK that follows starts
        // TreeActivity with gResId 0; the default of -1 would show the extra was missing.
        listener.OutGoingCallReceiver.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "021119999"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tree = shadowOf(app).getNextStartedActivity();
        assertEquals(TreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals(0, tree.getIntExtra("gResId", -1));
    }

    @Test
    public void queuedResourceIsDownloadedOnceToTheImageFolder() throws Exception {
        TestSupport.pool();
        Robolectric.buildService(ResourceManager.class).create();
        File picture = new File(app.getDir("image", Context.MODE_PRIVATE), "402.png");
        // the first download is cut short, then the pool goes back to the server
        String pool = CallZen.pref.getString("ServerPool_v12", "");
        // The socket comes from the server's TLS context, so the client's handshake succeeds. The
        // reply announces a chunk of 0x400, which is 1024 bytes, but sends only 100 zero bytes
        // before closing. That truncates the first download. The pool is then restored, so the
        // retry reaches the real server.
        ServerSocket cut = StandInServer.tls().getServerSocketFactory().createServerSocket(0);
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!request.readLine().isEmpty()) ;
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                s.getOutputStream().write(new byte[100]);
                s.getOutputStream().flush();
                CallZen.prefEditor.putString("ServerPool_v12", pool).commit();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        // The pool points at the cutting socket before anything is queued, so the first attempt
        // goes there.
        CallZen.prefEditor.putString("ServerPool_v12", "[{\"ip\":\"127.0.0.1:" + cut.getLocalPort() + "\",\"priority\":1}]").commit();

        ResourceManager.put("402");
        // Waits until the file decodes as a picture 64 pixels wide, which only the complete
        // retried download yields.
        TestSupport.waitFor(() -> {
            Bitmap b = BitmapFactory.decodeFile(picture.getPath());
            return b != null && b.getWidth() == 64;
        });
        // The same id is queued again. Once the queue is empty plus 300 ms, the server holds a
        // single "Resource" request for 402: the cut attempt went to the other socket, and the
        // repeat fetched nothing.
        ResourceManager.put("402");
        TestSupport.waitFor(ResourceManager::isEmpty);
        Thread.sleep(300);
        int asked = 0;
        for (java.util.Map<String, String> r : server.received("Resource"))
            asked += "402".equals(r.get("rid")) ? 1 : 0;
        assertEquals(1, asked);
    }

    @Test
    public void watchDogStartsTheDownloader() {
        // Services started during setup are drained first, so only those started by WatchDog are
        // collected below.
        startedServices();
        Robolectric.buildService(WatchDog.class).create();
        List<String> started = new ArrayList<>();
        // Each drain consumes intents, so the results are accumulated across polls.
        TestSupport.waitFor(() -> {
            started.addAll(startedServices());
            return started.contains(ResourceManager.class.getName());
        });
    }
}
