/*
 * Walks GraphActivity over the target_12.json menu graph for company 12, tapping rows with
 * IvrTestSupport helpers and reading each started Intent. Branch rows replace the list with their
 * children, and back goes up one level, finishing only at the top. Leaves start a call confirm
 * with a dial string built from the path, or a web, YouTube, text or image screen. Further tests
 * cover an input node that adds typed digits, search results that dial the same as walking, and a
 * long back press that leaves at once.
 */
package com.ixdenor.callzen.activity;

import static com.ixdenor.callzen.activity.IvrTestSupport.menu;
import static com.ixdenor.callzen.activity.IvrTestSupport.rows;
import static com.ixdenor.callzen.activity.IvrTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ixdenor.callzen.TestSupport;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
    private GraphActivity graph;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        IvrTestSupport.strings();
        // Every test starts at the root of the graph, with the looper drained so the list is
        // filled.
        graph = Robolectric.buildActivity(GraphActivity.class,
                menu(GraphActivity.class, "12", "Network Plus", "021110001", IvrTestSupport.data("target_12.json"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return graph.findViewById(R.id.show_list);
    }

    /**
     * Returns and removes the next started Intent, so each leaf tap is checked on its own.
     */
    private Intent next() {
        return shadowOf(graph).getNextStartedActivity();
    }

    @Test
    public void walksTheGraphToEachKindOfLeaf() {
        Toolbar toolbar = graph.findViewById(R.id.toolbar);
        assertEquals(0xFFE53935, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The header image 102.png is saved into the app's headerImage directory asynchronously,
        // so the test waits for the file.
        TestSupport.waitFor(() -> new File(RuntimeEnvironment.getApplication().getDir("headerImage", Context.MODE_PRIVATE), "102.png").exists());
        assertEquals(Arrays.asList("New connection", "Moving house", "Report a problem", "Enter customer number", "Note"), rows(list()));
        // Row 4, Note, is a leaf that starts nothing.
        tap(list(), 4);
        assertNull(next());
        tap(list(), 0);
        assertEquals(Arrays.asList("Fiber 500 Mbps", "Coverage map", "Plan prices"), rows(list()));
        tap(list(), 0);
        // Walking New connection then Fiber 500 Mbps adds ,1,1 to the company number, and the path
        // joins the company and both levels with ➜.
        Intent call = next();
        assertEquals("normal", call.getStringExtra("source"));
        assertEquals("021110001,1,1", call.getStringExtra("number"));
        assertEquals("12", call.getStringExtra("dataid"));
        assertEquals("Network Plus ➜ New connection ➜ Fiber 500 Mbps", call.getStringExtra("path"));
        tap(list(), 1);
        assertEquals("302", next().getStringExtra("resID"));
        tap(list(), 2);
        Intent text = next();
        assertEquals("text", text.getStringExtra("source"));
        assertEquals("201", text.getStringExtra("resID"));
        // Back from a leaf's level returns to the root. There, Report a problem leads to the link
        // and YouTube leaves, and Moving house dials its own number directly.
        graph.onBackPressed();
        tap(list(), 2);
        tap(list(), 1);
        assertEquals("https://status.example.com/", next().getStringExtra("link"));
        tap(list(), 2);
        assertEquals("youtube", next().getStringExtra("source"));
        graph.onBackPressed();
        tap(list(), 1);
        assertEquals("021110005", next().getStringExtra("number"));
        graph.onBackPressed();
        assertTrue(graph.isFinishing());
    }

    @Test
    public void inputNodeWithChildren() {
        // Enter customer number opens an input dialog. After 12345678 is confirmed the node shows
        // its children, and picking Billing dials 021110001,,12345678#,1.
        tap(list(), 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_edittext)).setText("12345678");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Billing", "Technical support"), rows(list()));
        tap(list(), 0);
        assertEquals("021110001,,12345678#,1", next().getStringExtra("number"));
    }

    @Test
    public void searchPickDialsWhatWalkingDialsAndClearingStartsAfresh() {
        // Picking the only search hit gives the same number and data id as walking to it. After
        // the query is cleared, rows 2 then 0 dial 021110001,2,1.
        tap(list(), 0);
        SearchView search = (SearchView) ((Toolbar) graph.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("fiber", false);
        assertEquals(Arrays.asList("Fiber 500 Mbps"), rows(list()));
        tap(list(), 0);
        Intent call = next();
        assertEquals("021110001,1,1", call.getStringExtra("number"));
        assertEquals("12", call.getStringExtra("dataid"));
        search.setQuery("", false);
        tap(list(), 2);
        tap(list(), 0);
        assertEquals("021110001,2,1", next().getStringExtra("number"));
    }

    @Test
    public void holdingBackLeavesAtOnce() {
        tap(list(), 0);
        // A short back press goes up one level, back to the five root rows, without finishing. A
        // repeat event flagged as a long press finishes at once without popping the level, so
        // three rows remain.
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        graph.dispatchKeyEvent(down);
        graph.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals(5, rows(list()).size());
        assertFalse(graph.isFinishing());
        tap(list(), 0);
        graph.dispatchKeyEvent(down);
        graph.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(graph.isFinishing());
        assertEquals(3, rows(list()).size());
    }
}
