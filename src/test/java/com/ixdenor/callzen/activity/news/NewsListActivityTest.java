/*
 * Checks the paged news list against the server from TestSupport: the first page loads when the
 * screen opens, scrolling to the end asks for the next page, and a short page ends the paging.
 * offsets() reads the offset/count pairs of the news_list requests the server received, so a test
 * can see which pages were asked for. items() leaves out the loading footer, which shows while
 * more pages may follow. tearDown drops any news data a test replaced.
 */
package com.ixdenor.callzen.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.TestSupport;
import com.zalnolia.callzen.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
    private StandInServer server;
    private ListView list;

    @Before
    public void setUp() {
        AppData.load();
        server = TestSupport.server();
        server.clearReceived();
    }

    @After
    public void tearDown() {
        server.setData("news.tsv", null);
    }

    private void open() {
        list = Robolectric.buildActivity(NewsListActivity.class).setup().get().findViewById(R.id.list);
    }

    private List<String> offsets() {
        List<String> offsets = new ArrayList<>();
        // Requests are listed in the order the server received them; three pages of five, for
        // example, give 0/5, 5/5 and 10/5.
        for (Map<String, String> r : server.received("api.php/news_list"))
            offsets.add(r.get("offset") + "/" + r.get("count"));
        return offsets;
    }

    private int items() {
        // Before the adapter is set the list counts as empty; afterwards the footer rows are
        // subtracted, so the count is of news rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Lets the list lay out, then scrolls it a little up and as far down as it goes, as a finger does. */
    private void scrollToEnd() {
        // The 100 ms idle gives the list a height. The five scrolls of one full height each, with
        // 20 ms idles between them, let the end-of-list check fire as it would during real
        // scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.scrollListBy(-10);
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void pagesOfFiveLoadMoreAtTheEndUntilAShortPage() {
        open();
        TestSupport.waitFor(() -> items() == 5);
        assertEquals(1, list.getFooterViewsCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2024-06-20", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("สยามโมบายเปิดบริการ eSIM", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The newest item's picture comes from the server through Universal Image Loader.
        ImageView image = first.findViewById(R.id.image);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The second item has no picture, so its image view is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.image).getVisibility());

        scrollToEnd();
        TestSupport.waitFor(() -> items() == 10);
        scrollToEnd();
        // Twelve items make the third page short (two of five), so the footer goes away and a
        // further scroll asks for nothing, leaving three requests in all.
        TestSupport.waitFor(() -> items() == 12);
        assertEquals(0, list.getFooterViewsCount());
        scrollToEnd();
        assertEquals(List.of("0/5", "5/5", "10/5"), offsets());
    }

    @Test
    public void noNewsShowsTheEmptyView() {
        // A header line with no rows gives no items, and the empty view ends up attached to the
        // layout.
        server.setData("news.tsv", "id\tdate_pub\ttitle_th\tbody_th\timg_url\n");
        open();
        TestSupport.waitFor(() -> list.getEmptyView() != null);
        assertNotNull(list.getEmptyView().getParent());
        assertEquals(0, items());
    }

    @Test
    public void aPageLostToAnHttpErrorIsAskedAgain() {
        open();
        TestSupport.waitFor(() -> items() == 5);
        // The next news_list request is answered with 503; that page's request is logged, but no
        // items are added.
        server.failNext("api.php/news_list", 503);
        scrollToEnd();
        TestSupport.waitFor(() -> offsets().size() == 2);
        assertEquals(5, items());
        // The failed reply reaches the screen a moment after the server sent it; scroll until it asks again.
        TestSupport.waitFor(() -> {
            scrollToEnd();
            return offsets().size() == 3;
        });
        TestSupport.waitFor(() -> items() == 10);
        // The lost page is asked for again at the same offset, so 5/5 appears twice, and the list
        // then reaches 10 items.
        assertEquals(List.of("0/5", "5/5", "5/5"), offsets());
    }
}
