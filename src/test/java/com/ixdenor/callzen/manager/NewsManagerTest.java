/*
 * Feeds NewsManager news lists in push-data JSON and checks that it keeps the ten highest ids and
 * counts unread items. It also checks the notification manager ends up with one notification, on
 * the "Announcements" channel, titled with the number of new items and opening NewsActivity.
 */
package com.ixdenor.callzen.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.activity.NewsActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.News;
import com.ixdenor.callzen.database.StringCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {
    @Before
    public void setUp() {
        AppData.load();
    }

    /** News items from to to as the push data sends them. */
    public static String json(int from, int to) {
        // Builds one object per id, each with "th" and "en" HTML paragraphs, putting a comma
        // before every object except the first. For example, json(1, 2) gives a two-element array
        // with ids 1 and 2.
        StringBuilder s = new StringBuilder("[");
        for (int i = from; i <= to; i++)
            s.append(i > from ? "," : "").append("{\"id\":").append(i).append(",\"th\":\"<p>ข่าว ").append(i)
                    .append("</p>\",\"en\":\"<p>News ").append(i).append("</p>\"}");
        return s.append("]").toString();
    }

    @Test
    public void keepsTheLastTenCountsTheUnreadAndPostsOneNotification() {
        NewsManager.add(json(1, 8));
        assertEquals(8, NewsManager.getUnreadCount());
        // The second batch overlaps ids 7 and 8. The union is 1 to 12, of which the last ten, 3 to
        // 12, are kept.
        NewsManager.add(json(7, 12));

        List<News> all = NewsManager.getAll();
        assertEquals(10, all.size());
        assertEquals(3, all.get(0).id);
        assertEquals(12, all.get(9).id);
        assertEquals(12, NewsManager.getLastID());
        // 7 and 8 were stored already: 8 + 4 new.
        assertEquals(12, NewsManager.getUnreadCount());

        NotificationManager nm = (NotificationManager) CallZen.context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Announcements", n.getChannelId());
        // The title is the count of newly added items, 4 (ids 9 to 12), followed by the localised
        // text.
        assertEquals("4" + StringCache.get("TXT_NEW_NEWS"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NewsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
