package com.ixdenor.callzen.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.activity.PortalActivity;
import com.ixdenor.callzen.activity.news.NewsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** callzen://news through the manifest's filter, DeeplinkActivity and the DeepLinkDispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // The application is kept so that started activities can be read from its shadow.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newsLinkOpensTheNewsListOverThePortal() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("callzen://news")).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity with flags 0 checks that the manifest filter, not an explicit component,
        // routes the link.
        assertEquals(DeeplinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        DeeplinkActivity activity = Robolectric.buildActivity(DeeplinkActivity.class, link).setup().get();
        assertTrue(activity.isFinishing());
        // most recent first: the news list on top of the portal
        Intent news = shadowOf(app).getNextStartedActivity();
        // The portal was started first, so it comes out of the queue second. The null below proves
        // nothing else was started.
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PortalActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("deep_link_complex", portal.getAction());
        // CLEAR_TASK on the portal leaves a back stack of just the portal under the news list.
        assertTrue((portal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("deep_link_complex", news.getAction());
        assertTrue(news.getBooleanExtra("is_deep_link_flag", false));
    }
}
