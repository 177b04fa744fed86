/*
 * Sends one usage record through the same analytic log call as AnalyticManager, but with dataType
 * "stat", an empty callID and the caller's id in the item slot. The constants name the record
 * types passed as type. put only enqueues the call, so it returns at once and the reply is
 * dropped.
 */
package com.ixdenor.callzen.stat;

import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.LoginManager;
import com.zalnolia.callzen.beta.BuildConfig;

/**
 * Sends one usage record (what the user viewed, clicked or searched) to the analytic server, in
 * the background. Failures are only logged.
 */
public class StatHelper {

    /**
     * Record types for the type argument of put; they fill the same slot as AnalyticManager's
     * event names.
     */
    public final static String VIEW_PORTAL = "VIEW_PORTAL";
    public final static String CLICK_ON_PORTAL = "CLICK_ON_PORTAL";
    public final static String SEARCH_ON_PORTAL = "SEARCH_ON_PORTAL";
    public final static String CLICK_ON_PORTAL_SEARCH_RESULT = "CLICK_ON_PORTAL_SEARCH_RESULT";
    public final static String CLICK_ON_IVR = "CLICK_ON_IVR";
    public final static String SEARCH_ON_IVR = "SEARCH_ON_IVR";
    public final static String CLICK_ON_IVR_SEARCH_RESULT = "CLICK_ON_IVR_SEARCH_RESULT";
    public final static String CLICK_ON_FAVORITE = "CLICK_ON_FAVORITE";
    public final static String CLICK_ON_RECENT = "CLICK_ON_RECENT";
    public final static String SAVE_FAVORITE = "SAVE_FAVORITE";
    public final static String CALLOUT = "CALLOUT";
    public final static String VIEW_YOUTUBE = "VIEW_YOUTUBE";
    public final static String VIEW_WEB = "VIEW_WEB";
    public final static String VIEW_TEXT = "VIEW_TEXT";
    public final static String VIEW_IMAGE = "VIEW_IMAGE";
    public final static String VIEW_NEWS = "VIEW_NEWS";
    public final static String RATING = "RATING";
    public final static String DETECTABLE = "DETECTABLE";
    public final static String UNDETECTABLE = "UNDETECTABLE";
    public final static String ERROR = "ERROR";
    public final static String UNINSTALL = "UNINSTALL";

    /**
     * id names the item acted on and value carries any detail. The session, install and login ids,
     * the version name and the current time in milliseconds are added here.
     */
    public static void put(String type, String id, String value) {
        ServerService.Analytic().log(AppStateManager.getSessionID(), "", AppStateManager.getUUID(), "android", LoginManager.loginType(), LoginManager.loginID(), BuildConfig.VERSION_NAME,
                type, id, "stat", value, String.valueOf(System.currentTimeMillis())).enqueue(new ServerService.EmptyCallback<Void>());
    }

}
