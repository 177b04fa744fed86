/*
 * Shows a message to the user in one of two ways: as a dialog over a running activity, or as a
 * notification where there is no screen. Both methods first write the message to the log at
 * warning level.
 */
package com.ixdenor.callzen.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdenor.callzen.notification.AppChannel;
import com.zalnolia.callzen.beta.R;

public class Error {

    private static final String TAG = "Error";

    /**
     * Shows the message in a dialog on the screen, closed with OK.
     */
    public static void Activity(android.app.Activity activity, String message) {
        Log.w(TAG, activity.getClass().getSimpleName() + ": " + message);
        // A finishing activity cannot host a new dialog window, so in that case the message is
        // only logged.
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Posts the message as a notification, for code that has no screen (services, receivers).
     */
    public static void Notification(Context context, String message) {
        Log.w(TAG, message);
        // Posted on the OTHER channel, which CallZen creates on Android O and later; the title is
        // the app's label.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppChannel.OTHER_CHANNEL)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the message's hash, so posting the same message again replaces
        // the earlier notification instead of adding a second one.
        manager.notify(message.hashCode(), builder.build());
    }
}
