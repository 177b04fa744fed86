/*
 * Receives Firebase Cloud Messaging events: it registers each new push token with the server and
 * turns incoming data messages into system notifications. A message is handled only when its
 * sender matches a fixed sender string, and its data map supplies the id reported back as
 * received, an optional deeplink opened on tap, an optional image, and the title and body. Any
 * exception thrown while handling a message is recorded in Crashlytics together with the message's
 * fields instead of propagating.
 */
package com.ixdenor.callzen.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.manager.AppStateManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Random;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "FBMessagingService";

    @Override
    public void onNewToken(String token) {
        // Sends the device UUID, platform name, manufacturer, model, OS release and the new token;
        // the reply is not used.
        ServerService.Identity()
                .device(AppStateManager.getUUID(), "android", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, token) // You can get your device push token from here
                .enqueue(new ServerService.EmptyCallback<>());
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            // Throwing here skips straight to the catch, so a message from any other sender shows
            // nothing and is logged as an exception.
            if(remoteMessage.getFrom()==null || remoteMessage.getFrom().equalsIgnoreCase("YOUR_FCM_SENDER_ID") == false) throw new Exception("Unknown message received");

            // The engagement receipt is sent only when the data has an id; the if guards just this
            // one statement, and the notification is built either way.
            if(remoteMessage.getData().containsKey("id"))
            ServerService.Engagement()
                    .received(remoteMessage.getData().get("id"), AppStateManager.getUUID())
                    .enqueue(new ServerService.EmptyCallback<>());

        final NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder mBuilder;

        // From Android O a channel id is required, so the Others channel is used; older versions
        // take the builder without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, AppChannel.OTHER_CHANNEL);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }

        if(remoteMessage.getData().containsKey("deeplink")) {
            Log.d(TAG,"deeplink from noti is "+remoteMessage.getData().get("deeplink"));
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteMessage.getData().get("deeplink")));
            // Every data entry is copied as an extra so the opened screen sees the whole payload.
            for (String key : remoteMessage.getData().keySet()) {
                notificationIntent.putExtra(key, remoteMessage.getData().get(key));
            }
            // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not overwrite the extras of another notification's intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this.getBaseContext(), Math.abs(new Random().nextInt()), //random method for generating a number
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
        }

        if(remoteMessage.getData().containsKey("img_url") && remoteMessage.getData().get("img_url").length()>0) {
            // The image loads asynchronously; all three listener outcomes post the notification,
            // with the picture only on success. These callbacks run after onMessageReceived
            // returns, so their exceptions are outside the try.
            ImageLoader.getInstance().loadImage(remoteMessage.getData().get("img_url"), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBuilder.setSmallIcon(R.drawable.app_icon).setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .setLargeIcon(loadedImage)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedImage).bigLargeIcon(null))
                            .build();
                    // The id is the current time truncated to int, so each message usually gets
                    // its own notification rather than replacing an earlier one.
                    mNotificationManager.notify((int)System.currentTimeMillis(), mBuilder.build());
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mBuilder.setSmallIcon(R.drawable.app_icon).setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .build();
                    mNotificationManager.notify((int)System.currentTimeMillis(), mBuilder.build());
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mBuilder.setSmallIcon(R.drawable.app_icon).setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .build();
                    mNotificationManager.notify((int)System.currentTimeMillis(), mBuilder.build());
                }
            });
        } else {
            mBuilder.setSmallIcon(R.drawable.app_icon).setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("body"))
                    .build();
            mNotificationManager.notify((int)System.currentTimeMillis(), mBuilder.build());
        }

        } catch(Exception e) {
            // Each message field is stored as a Crashlytics key, with the text null for missing
            // ones, before the exception is logged.
            Crashlytics.setString("From", remoteMessage.getFrom()==null ? "null" : remoteMessage.getFrom());
            Crashlytics.setString("MessageId", remoteMessage.getMessageId()==null ? "null" : remoteMessage.getMessageId());
            Crashlytics.setString("MessageType", remoteMessage.getMessageType()==null ? "null" : remoteMessage.getMessageType());
            Crashlytics.setString("Notification", remoteMessage.getNotification()==null ? "null" : new Gson().toJson(remoteMessage.getNotification()));
            Crashlytics.setString("Data", remoteMessage.getData()==null ? "null" : new Gson().toJson(remoteMessage.getData()));
            Crashlytics.logException(e);
        }
    }

}
