package com.ixdenor.callzen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Starts the stand-in server once and points the app at it; waits for the app's work. */
public final class TestSupport {
    private static StandInServer server;

    private TestSupport() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start(0, 0).useForApp();
            androidRetrofit();
        }
        return server;
    }

    /**
     * Retrofit answers on the main thread only when it sees Android, which it tells by java.vm.name
     * when its Platform class loads; let it see Android as the app's host does.
     */
    private static void androidRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Forgets the app's singletons (databases, lists, caches) that outlive a test in the sandbox, so
     * each test starts as a new install does. Call it first in @Before.
     */
    public static void resetApp() {
        server();
        String[][] fields = {
            {"com.ixdenor.callzen.database.PortalDB", "instance"}, {"com.ixdenor.callzen.database.StringDB", "instance"},
            {"com.ixdenor.callzen.database.CountryDB", "instance"}, {"com.ixdenor.callzen.manager.FavoriteManager", "LIST"},
            {"com.ixdenor.callzen.manager.RecentManager", "LIST"}, {"com.ixdenor.callzen.manager.NewsManager", "LIST"},
            {"com.ixdenor.callzen.util.NumberBuilder", "instance"}, {"com.ixdenor.callzen.database.StringCache", "DB"},
            {"com.ixdenor.callzen.database.StringCache", "CACHE"}};
        try {
            for (String[] f : fields) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the server pool as the app's start does (ServerManager.UpdatePool) and waits for it. */
    public static void pool() {
        boolean[] done = {false};
        com.ixdenor.callzen.manager.ServerManager.UpdatePool(r -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
