/*
 * Checks PortalDB and CountryDB against the test server. The pool stored under "ServerPool_v12"
 * decides which host each request goes to. UPDATEALL fills the table that ALL, byPhoneNumber and
 * byID read back, and CountryDB.Sync reloads only when the server version changes. A server that
 * never answers yields a SocketTimeoutException and a "false" reply. Callbacks append strings to
 * replies from another thread, so each test polls with waitFor before it asserts anything.
 */
package com.ixdenor.callzen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.Row;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalDBTest {
    /**
     * Holds callback strings in arrival order. JUnit makes a new instance for each test method, so
     * the list always starts empty.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.pool();
    }

    @Test
    public void poolIsStoredAndRequestsGoToTheHostItNames() {
        assertTrue(CallZen.pref.getString("ServerPool_v12", "").contains(TestSupport.server().apiHost()));
        // Earlier requests are cleared so that the count below sees only the one UPDATEALL makes.
        TestSupport.server().clearReceived();
        PortalDB.getInstance().UPDATEALL(replies::add);
        TestSupport.waitFor(() -> !replies.isEmpty());
        assertEquals(1, TestSupport.server().received("v12_getPortalDB").size());
    }

    @Test
    public void updateAllFillsTheTableThatTheReadersReadBack() {
        PortalDB.getInstance().UPDATEALL(replies::add);
        TestSupport.waitFor(() -> !replies.isEmpty());

        assertEquals("true", replies.get(0));
        // The server's list has six companies, one of them not shown on the portal.
        assertEquals(5, PortalDB.getInstance().ALL().size());
        Row byNumber = PortalDB.getInstance().byPhoneNumber("023330000");
        assertEquals("Air Siam", byNumber.getEnName());
        assertEquals("Siam Mobile Business", PortalDB.getInstance().byID("6").getEnName());
        // An unknown number gives null rather than an empty row.
        assertNull(PortalDB.getInstance().byPhoneNumber("000"));
    }

    @Test
    public void offlineRequestReachesNoInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) CallZen.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network info to null makes the device report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // CountryDB answers "true" from its no-internet callback.
        CountryDB.getInstance(CallZen.getAppContext()).Sync(replies::add);
        TestSupport.waitFor(() -> !replies.isEmpty());
        assertEquals("true", replies.get(0));
    }

    @Test
    public void countrySyncReloadsOnlyWhenTheServerVersionChanges() {
        TestSupport.server().clearReceived();
        CountryDB.getInstance(CallZen.getAppContext()).Sync(replies::add);
        TestSupport.waitFor(() -> !replies.isEmpty());
        CountryDB.getInstance(CallZen.getAppContext()).Sync(replies::add);
        TestSupport.waitFor(() -> replies.size() == 2);

        // The first Sync loads and answers true. The second sees the same version, answers false
        // and sends no further Country_Info_Data request, so exactly one is recorded.
        assertEquals("[true, false]", replies.toString());
        assertEquals(1, TestSupport.server().received("Country_Info_Data").size());
    }

    @Test
    public void timedOutRequestReachesOnRequestErrorWithSocketTimeout() throws Exception {
        // Port 0 lets the system choose a free port. The accept loop keeps every connection open
        // in held but never reads or writes, so each client waits until its read timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            List<Socket> held = new ArrayList<>();
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (Exception closed) {
                    // the socket closes when the test ends
                }
            });
            accept.start();
            // The pool now names only the silent socket, so both requests below go to it. commit
            // writes the value before the requests start.
            CallZen.prefEditor.putString("ServerPool_v12", "[{\"ip\":\"127.0.0.1:" + silent.getLocalPort() + "\",\"priority\":1}]").commit();
            List<Exception> errors = new ArrayList<>();
            // This raw request's error callback captures the timeout. UPDATEALL, sent to the same
            // pool, reports "false" instead.
            new com.ixdenor.callzen.util.ServerHandler(CallZen.getAppContext()).Request("dbVersion", null, null, errors::add, null);
            PortalDB.getInstance().UPDATEALL(replies::add);
            TestSupport.waitFor(() -> !replies.isEmpty() && !errors.isEmpty());

            assertTrue(errors.get(0) instanceof java.net.SocketTimeoutException);
            assertEquals("false", replies.get(0));
        }
    }
}
