/*
 * Each public method fixes the callID and the dataType ("event" or "survey") and passes the rest
 * to log. log adds the session, install and login ids, the platform "android", the version name
 * and a millisecond timestamp. The call is only enqueued, so the methods return at once and an
 * empty callback drops the reply.
 */
package com.ixdenor.callzen.analytic;

import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.LoginManager;
import com.zalnolia.callzen.beta.BuildConfig;

/**
 * Sends app events and survey answers to the analytic server, in the background. Failures are
 * only logged.
 */
public class AnalyticManager {

    /**
     * App event names, passed as the event argument of LogEvent and its variants.
     */
    public final static String APP_START = "APP_START";
    public final static String PORTAL_START = "PORTAL_START";
    public final static String PORTAL_CLOSE = "PORTAL_CLOSE";
    public final static String IVR_START = "IVR_START";
    public final static String IVR_CLOSE = "IVR_CLOSE";
    public final static String CONFIRM_START = "CONFIRM_START";
    public final static String CONFIRM_CLOSE = "CONFIRM_CLOSE";

    /**
     * Survey answer types, passed as the type argument of Survey.
     */
    public final static String SURVEY_SKIP = "SURVEY_SKIP";
    public final static String SURVEY_CALL_CORRECT = "SURVEY_CALL_CORRECT";
    public final static String SURVEY_ANSWERED_BY = "SURVEY_ANSWERED_BY";
    public final static String SURVEY_CALL_RATING_CHANGE = "SURVEY_CALL_RATING_CHANGE";
    public final static String SURVEY_CALL_RATING_NOT_CHANGE = "SURVEY_CALL_RATING_NOT_CHANGE";

    public static void LogEvent(String event) {
        log(event, "", "event", "");
    }

    public static void LogEventWithValue(String event, String value) {
        log(event, "", "event", value);
    }

    public static void LogEventWithCallID(String event, String callID, String value) {
        log(event, callID, "event", value);
    }

    public static void Survey(String callID, String type, String value) {
        log(type, callID, "survey", value);
    }

    /**
     * The empty argument after event is the slot that StatHelper fills with its id. callID stays
     * "" for LogEvent and LogEventWithValue, and the timestamp is device time in milliseconds
     * since the epoch.
     */
    private static void log(String event, String callID, String dataType, String value) {
        ServerService.Analytic().log(AppStateManager.getSessionID(), callID, AppStateManager.getUUID(), "android", LoginManager.loginType(), LoginManager.loginID(), BuildConfig.VERSION_NAME,
                event, "", dataType, value, String.valueOf(System.currentTimeMillis())).enqueue(new ServerService.EmptyCallback<Void>());
    }

}
