package com.ixdenor.callzen.util;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;

/**
 * Installed as the default handler by the screens: an uncaught exception is logged and reported,
 * then handed to the handler that was the default before, which ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    private final String screen;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionHandler(Activity activity) {
        screen = activity.getClass().getName();
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log(e, "uncaught on thread " + thread.getName() + " (handler set by " + screen + ")");
        if (previous != null)
            previous.uncaughtException(thread, e);
    }

    /**
     * Logs the message with the exception (which may be null); an exception is also reported
     * to Crashlytics with the message as key "info".
     */
    public static void Log(Throwable e, String message) {
        android.util.Log.e(TAG, message, e);
        if (e != null) {
            Crashlytics.setString("info", message);
            Crashlytics.logException(e);
        }
    }
}
