/*
 * Opens the image and text info screens with an id and a title, waits for their background load
 * from the test server, and checks the result. Image 301 lands in the ImageView, and a long press
 * saves it with a toast. The unknown id 999 puts the error string into the WebView and leaves long
 * press unhandled. Text 201 is shown through loadDataWithBaseURL with the title in the toolbar.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.database.StringCache;
import com.zalnolia.callzen.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        IvrTestSupport.strings();
    }

    /**
     * Both screens take the same two extras, so one generic helper builds either.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, String id) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("id", id).putExtra("title", "Rates")).setup().get();
    }

    @Test
    public void imageLoadsAndLongPressSavesIt() {
        ImageInfoActivity a = open(ImageInfoActivity.class, "301");
        View spinner = a.findViewById(R.id.imageInfoLoadSpinner);
        // The spinner turning GONE marks the end of the image load.
        TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
        ImageView image = a.findViewById(R.id.imageInfoImageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(image.performLongClick());
        assertEquals(StringCache.get("NOTICE_IMAGESAVED"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownImageShowsTheErrorText() {
        ImageInfoActivity a = open(ImageInfoActivity.class, "999");
        WebView error = a.findViewById(R.id.imageInfoWebView);
        TestSupport.waitFor(() -> shadowOf(error).getLastLoadData() != null);
        assertEquals(StringCache.get("ERROR_CANNOTLOADDATA"), shadowOf(error).getLastLoadData().data);
        // performLongClick returns false after a failed load, meaning no long-press handler took
        // the event.
        assertTrue(!((ImageView) a.findViewById(R.id.imageInfoImageView)).performLongClick());
    }

    @Test
    public void textLoads() {
        TextInfoActivity a = open(TextInfoActivity.class, "201");
        WebView text = a.findViewById(R.id.imageInfoWebView);
        TestSupport.waitFor(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("อัตราค่าโทรต่างประเทศ"));
        assertEquals("Rates", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.imageInfoLoadSpinner).getVisibility());
    }
}
