/*
 * Keeps up to ten news items received as JSON, cached in a static LinkedList and saved in
 * preferences through CallZen.pref and prefEditor, together with the last news ID and an unread
 * counter. add parses an array of objects with id, th and en, skips IDs already held, trims the
 * oldest items, records the last ID, raises the counter and posts a notification that opens
 * NewsActivity. getAll hands out a copy so callers cannot change the cache.
 */
package com.ixdenor.callzen.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.NewsActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.News;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.notification.AppChannel;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class NewsManager {
    private static final String data_pref_key = "newsList";
    private static final String last_id_pref_key = "news_last_id";
    private static final String unread_count_pref_key = "news_unread_count";

    private static final int MAXSIZE = 10;
    private static LinkedList<News> LIST;

    private static final String LOGTAG = "NewsManager";

    /**
     * Any parse or field error is logged and swallowed, and the finally block still saves what was
     * added before it. Example: if the third of three objects lacks "en", the first two are kept,
     * but the counter and notification steps are skipped.
     */
    public static void add(String json) {
        try {
            if (LIST == null) {
                load();
            }

            Log.d(LOGTAG, json);
            JsonParser parser = new JsonParser();
            JsonArray jArr = parser.parse(json).getAsJsonArray();

            Log.d(LOGTAG, "adding size = "+jArr.size());
            int added = 0;
            for (int i=0 ; i< jArr.size() ; i++) {
                News news = new News();
                news.id = jArr.get(i).getAsJsonObject().get("id").getAsInt();
                news.data_th = jArr.get(i).getAsJsonObject().get("th").getAsString();
                news.data_en = jArr.get(i).getAsJsonObject().get("en").getAsString();

                Log.d(LOGTAG, "news id = "+news.id);
                boolean prevExist = false;
                // Each new item is appended to LIST before the next one is checked, so duplicates
                // within one batch are also skipped.
                for(int j=0 ; j<LIST.size() ; j++) {
                    Log.d(LOGTAG, "checking " + LIST.get(j).id + " = "+news.id);
                    if (LIST.get(j).id == news.id) {
                        prevExist = true;
                    }
                }

                if (prevExist) continue;
                LIST.addLast(news);
                added++;
            }
            // Oldest items are removed from the head. Example: 8 held plus 5 new gives 13, so the
            // first 3 are dropped.
            while(LIST.size() > MAXSIZE) {
                LIST.removeFirst();
            }

            // This stores the ID of the last appended item, not the largest ID, and runs even when
            // nothing was added. With an empty list, getLast throws and the catch handles it.
            CallZen.prefEditor.putInt(last_id_pref_key, LIST.getLast().id).commit();

            if (added > 0) {
                //update unread counter
                CallZen.prefEditor.putInt(unread_count_pref_key, CallZen.pref.getInt(unread_count_pref_key, 0)+added).commit();

                //build and post notification, one for the app that each new batch replaces
                Intent notificationIntent = new Intent(CallZen.context, NewsActivity.class);
                PendingIntent intent = PendingIntent.getActivity(CallZen.context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManagerCompat.from(CallZen.context).notify(LOGTAG, 0, new NotificationCompat.Builder(CallZen.context, AppChannel.ANNOUNCEMENT_CHANNEL)
                        .setContentTitle(added + StringCache.get("TXT_NEW_NEWS"))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentIntent(intent).build());
            }

       }catch(Exception ex) {
            ex.printStackTrace();
           ExceptionHandler.Log(ex, "NewsManager - add");
        } finally {
            save();
        }
    }

    public static LinkedList<News> getAll() {
        if (LIST == null) load();
        LinkedList<News> copy = new LinkedList<News>(LIST);
        return copy;
    }

    private static void load() {
        // An empty or missing preference leaves an empty list rather than null.
        LIST = new LinkedList<News>();
        String json = CallZen.pref.getString(data_pref_key, "");
        if (json.length() > 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<LinkedList<News>> (){}.getType();
            LIST = gson.fromJson(json, type);
        }
    }

    private static void save() {
        Gson gson = new Gson();
        Type type = new TypeToken<LinkedList<News>> (){}.getType();
        CallZen.prefEditor.putString(data_pref_key, gson.toJson(LIST, type)).commit();
    }

    public static int getLastID() {
        // Returns -1 when no news ID has been stored yet.
        return CallZen.pref.getInt(last_id_pref_key, -1);
    }

    public static int getUnreadCount() {
        return CallZen.pref.getInt(unread_count_pref_key, 0);
    }

    public static boolean clearUnreadCount() {
        // Returns the result of commit, so false means the reset was not written.
        return CallZen.prefEditor.putInt(unread_count_pref_key, 0).commit();
    }
}
