/*
 * Holds process-wide call state in one static instance: a random session ID, a per-call ID that
 * also switches on call logging, the previous call ID, an interrupt flag, and portal, tree and
 * path strings. init must run first with a Context, because methods that read mInstance throw
 * NullPointerException before it does. getUUID keeps a device identifier in SharedPreferences so
 * it survives restarts, while session and call IDs live only in memory.
 */
package com.ixdenor.callzen.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

public class AppStateManager
{
    public static AppStateManager mInstance;

    private String mSessionID = null;
    private String mCallID = null;
    private String lastCallID = null;
    private boolean mShouldInterruptCall = false;
    private boolean mShouldLogThisCall = false;

    private Context mContext;

    private String mPortalID = "";
    private String mTreeID = "";
    private String mPath = "";

    private static String mUUID = null;
    private final static String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String ALLOWED_CHARACTERS ="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AppStateManager()
    {
    }

    public static void init(Context context)
    {
        // A second init call is ignored, so the first Context passed is the one kept.
        if(mInstance == null)
        {
            mInstance = new AppStateManager();
            mInstance.mSessionID = getRandomString(32);
            mInstance.mContext = context;
        }
    }

    /**
     * Synchronized on the class so that concurrent first calls cannot each create a UUID. The
     * value is read from preferences once, created and committed only if absent, and then cached
     * in mUUID.
     */
    public synchronized static String getUUID()
    {
        if (mUUID == null) {
            final SharedPreferences prefs = mInstance.mContext.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            mUUID = prefs.getString(PREF_UNIQUE_ID, null);
            if (mUUID == null) {
                    mUUID = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREF_UNIQUE_ID, mUUID);
                    // commit writes synchronously, so the new ID is on disk before it is returned.
                    editor.commit();
            }
        }

        return mUUID;
    }

    public static String getSessionID()
    {
        if(mInstance.mSessionID == null)
        {
            mInstance.mSessionID = getRandomString(32);
        }

        return mInstance.mSessionID;
    }

    /**
     * The first call after clearCallID starts a new call: it creates the ID and turns on logging.
     * Later calls return the same ID until clearCallID runs again.
     */
    public static String getCallID()
    {
        if(mInstance.mCallID == null)
        {
            mInstance.mCallID = getRandomString(32);
            mInstance.mShouldLogThisCall = true;
        }

        return mInstance.mCallID;
    }

    /**
     * The ID is not copied into lastCallID here, so a caller that needs it afterwards must store
     * it with lastCallID(String) before clearing.
     */
    public static void clearCallID()
    {
        mInstance.mCallID = null;
        mInstance.mShouldLogThisCall = false;
    }

    public static String lastCallID()
    {
        return mInstance.lastCallID;
    }

    public static void lastCallID(String callID)
    {
        mInstance.lastCallID = callID;
    }

    public static void setInterrupt(boolean interrupt)
    {
        mInstance.mShouldInterruptCall = interrupt;
    }

    public static boolean shouldInterruptCall()
    {
        return mInstance.mShouldInterruptCall;
    }

    public static boolean shouldLogThisCall()
    {
        return mInstance.mShouldLogThisCall;
    }

    public static void setPortal(String portalID)
    {
        mInstance.mPortalID = portalID;
    }

    public static String getPortal()
    {
        return mInstance.mPortalID;
    }

    public static void setTree(String treeID)
    {
        mInstance.mTreeID = treeID;
    }

    public static String getTree()
    {
        return mInstance.mTreeID;
    }

    public static void setPath(String path)
    {
        mInstance.mPath = path;
    }

    public static String getPath()
    {
        return mInstance.mPath;
    }

    /**
     * Returns true in every case, whatever the state.
     */
    public static boolean isUserAllowToInterruptCall()
    {
        return true;
    }

    /**
     * Each character is drawn from SecureRandom over 62 letters and digits. At length 32 that
     * gives 62^32 possible strings.
     */
    private static String getRandomString(int keyLength) {
        StringBuilder randStr = new StringBuilder(keyLength);
        for (int i = 0; i < keyLength; i++)
            randStr.append(ALLOWED_CHARACTERS.charAt(RANDOM.nextInt(ALLOWED_CHARACTERS.length())));
        return randStr.toString();
    }
}
