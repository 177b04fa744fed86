package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.manager.NewsManager;
import com.ixdenor.callzen.manager.NewsManagerTest;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    private NewsActivity activity;
    private LinearLayout items;

    @Before
    public void setUp() {
        AppData.load();
        TestSupport.server().clearReceived();
    }

    private void open() {
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Each child of chat_container is one news item, and item(i) digs out its WebView.
        items = activity.findViewById(R.id.chat_container);
    }

    private WebView item(int i) {
        return items.getChildAt(i).findViewById(R.id.message);
    }

    @Test
    public void showsTheStoredNewsNewestOnTopAndClearsTheUnreadCount() {
        // Stores three items. The asserts expect the third at index 0 and the first at index 2, so
        // the list shows the newest first.
        NewsManager.add(NewsManagerTest.json(1, 3));
        open();

        assertEquals(3, items.getChildCount());
        // Each row's HTML is loaded with loadDataWithBaseURL, so the checks read that call's data
        // string rather than a rendered page.
        String top = shadowOf(item(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(top.contains("<p>ข่าว 3</p>"));
        assertTrue(top.contains("file:///android_asset/jquery.js"));
        assertTrue(shadowOf(item(2)).getLastLoadDataWithBaseURL().data.contains("<p>ข่าว 1</p>"));
        assertEquals(0, NewsManager.getUnreadCount());
        // The VIEW_NEWS record is sent asynchronously. The wait looks for id "3", the newest item
        // shown on top.
        TestSupport.waitFor(() -> {
            for (Map<String, String> r : TestSupport.server().received("analytic.php/log"))
                if ("VIEW_NEWS".equals(r.get("event")) && "3".equals(r.get("id")))
                    return true;
            return false;
        });
    }

    @Test
    public void withNoNewsShowsTheDefaultNews() {
        open();
        assertEquals(1, items.getChildCount());
        // With nothing stored, the only row holds the default_news_th string.
        assertTrue(shadowOf(item(0)).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.default_news_th)));
    }

    @Test
    public void shareAndRetweetLinksOpenTheirPages() throws Exception {
        open();
        WebViewClient client = shadowOf(item(0)).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(item(0), "callzen://twitter/retweet?id=77"));
        // The link's id 77 becomes tweet_id=77 in the retweet web intent URL.
        assertEquals("https://twitter.com/intent/retweet?tweet_id=77", shadowOf(activity).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(item(0), "callzen://facebook/share?link=https://news.example/1");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertTrue(web.getDataString().startsWith("https://www.facebook.com/dialog/share?"));
        // The link value is appended as the last parameter, href, exactly as given, with no
        // encoding.
        assertTrue(web.getDataString().endsWith("&href=https://news.example/1"));

        // With the Facebook app there, a chooser offers it first and the web dialog beside it.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        // Registering a component that accepts ACTION_SEND with text/plain lets the share intent
        // resolve to it. This switches the same link from the web dialog to a chooser.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, filter);
        client.shouldOverrideUrlLoading(item(0), "callzen://facebook/share?link=https://news.example/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("https://news.example/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // The earlier web dialog intent is passed as the chooser's initial intent, so the browser
        // path is still offered next to the app.
        assertEquals(web.getDataString(), ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getDataString());
    }
}
