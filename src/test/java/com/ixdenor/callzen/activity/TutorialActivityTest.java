/*
 * Checks, after TestSupport.resetApp(), that the tutorial screen opens with a pager that has no
 * pages and does not finish, and that PromotionDetailActivity opens without any extras and stays
 * open too.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.viewpager.widget.ViewPager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.activity.news.PromotionDetailActivity;
import com.zalnolia.callzen.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void theTutorialWithoutPagesAndThePromotionDetailOpen() {
        TestSupport.resetApp();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(0, ((ViewPager) tutorial.findViewById(R.id.tutorialPager)).getAdapter().getCount());
        assertFalse(tutorial.isFinishing());
        assertFalse(Robolectric.buildActivity(PromotionDetailActivity.class).setup().get().isFinishing());
    }
}
