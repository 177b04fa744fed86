/*
 * Sets up process-wide state when the app starts and offers static helpers to the screens.
 * onCreate stores the application context and the default preferences in static fields, then
 * initialises the Facebook SDK and the app-state and login managers in that order. After that it
 * initialises the image loader and ViewPump, creates three notification channels on Android O and
 * later, and starts the call-state and watchdog services. Every static field is null until
 * onCreate runs, so isLocal, which reads pref, must not run before then.
 */
package com.ixdenor.callzen.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.LoginManager;
import com.ixdenor.callzen.notification.AppChannel;
import com.ixdenor.callzen.service.MyPhoneStateListener;
import com.ixdenor.callzen.service.WatchDog;
import com.zalnolia.callzen.beta.BuildConfig;
import com.zalnolia.callzen.beta.R;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.github.inflationx.viewpump.ViewPump;

public class CallZen extends Application {

    /**
     * Set once in onCreate. It holds the application context, which lives as long as the process,
     * so the static reference keeps no screen alive.
     */
    public static Context context;
    public static SharedPreferences pref;
    /**
     * One editor shared by all callers; changes made through it reach storage only after apply or
     * commit.
     */
    public static SharedPreferences.Editor prefEditor;
    public static int versionCode = BuildConfig.VERSION_CODE;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = pref.edit();

        // LoginManager asks the Facebook SDK for its token, and needs the install ID of AppStateManager
        FacebookSdk.sdkInitialize(this);
        AppStateManager.init(this);
        LoginManager.init(this);

        // Uses the default configuration; ImageLoader must be initialised before any display call.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // An empty builder adds no interceptors, but ViewPumpContextWrapper.wrap in the screens
        // needs ViewPump to be initialised first.
        ViewPump.init(ViewPump.builder().build());

        // NotificationChannel exists only from API 26; on older versions notifications need no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(manager, AppChannel.ANNOUNCEMENT_CHANNEL, AppChannel.ANNOUNCEMENT_DESC);
            createChannel(manager, AppChannel.PROMOTION_CHANNEL, AppChannel.PROMOTION_DESC);
            createChannel(manager, AppChannel.OTHER_CHANNEL, AppChannel.OTHER_DESC);
        }

        // The call-state listener and the watchdog of the image downloads run with the app
        startService(new Intent(this, MyPhoneStateListener.class));
        startService(new Intent(this, WatchDog.class));
    }

    private static void createChannel(NotificationManager manager, String id, String desc) {
        // The id is also the name the user sees. Creating a channel that already exists only
        // updates its name and description, so repeating this on each start keeps the user's
        // settings for it.
        NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(desc);
        manager.createNotificationChannel(channel);
    }

    public static Context getAppContext() {
        return context;
    }

    // True while the Thai language pack ("local", also the default) is the chosen one
    public static boolean isLocal() {
        return "local".equals(pref.getString("Current_Language_DB_Prefix", "local"));
    }

    public static int getAppTheme() {
        return R.style.AppTheme;
    }

    // Call after super.onCreate and before setContentView
    public static void setupTheme(Activity activity) {
        activity.setTheme(getAppTheme());
    }

    // Density bucket of the screen, e.g. "xhdpi"
    public static String getDensity(Context c) {
        // Each bucket takes every dpi up to its constant. For example 320 dpi is DENSITY_XHIGH and
        // gives "xhdpi", 400 dpi falls between 320 and 480 and gives "xxhdpi", and anything above
        // 480 gives "xxxhdpi".
        int dpi = c.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW)
            return "ldpi";
        else if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
            return "mdpi";
        else if (dpi <= DisplayMetrics.DENSITY_HIGH)
            return "hdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XHIGH)
            return "xhdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XXHIGH)
            return "xxhdpi";
        else
            return "xxxhdpi";
    }

}
