/*
 * Shows a swipeable series of full-screen images given as drawable resource ids. onCreate wraps
 * the id array in ViewPagerAdapter, which builds one ImageView per page on demand. A page-change
 * listener then adjusts the Previous and Next menu items as the user moves between pages. The
 * adapter and the listener share the same id array, so its length sets both the page count and
 * which page counts as the last one.
 */
package com.ixdenor.callzen.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolia.callzen.beta.R;

import java.util.concurrent.TimeUnit;

public class TutorialActivity extends AppCompatActivity {

    private static final String LOGTAG = "TutorialActivity";
    private ViewPager myPager;
    private ActionBar actionBar;
    private MenuItem prevBtn, nextBtn;
    private int[] imageArra = {

    };
    /**
     * Index of the page that was selected before the current change; it starts at 0, the page
     * onCreate opens on.
     */
    private int lastpage = 0;

    /**
     * Each page's key object is its ImageView itself: instantiateItem returns the view it adds, so
     * isViewFromObject can match by identity and destroyItem can remove the key directly.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        int[] imageArray;
        Activity activity;

        public ViewPagerAdapter(Activity _activity, int[] imageArrayQ) {
            imageArray = imageArrayQ;
            activity = _activity;
        }

        @Override
        public int getCount() {

            return imageArray.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {

            return v == (View) o;
        }

        /**
         * Decodes the image for position at full resource size and inserts it at child index 0 of
         * the pager. If decoding runs out of memory, it waits 500 ms and tries exactly once more;
         * an OutOfMemoryError in that retry is not caught and propagates to the caller.
         */
        @Override
        public Object instantiateItem(View container, final int position) {
            Log.i(LOGTAG, "Index of " + position);
            try {
                final ImageView view = new ImageView(activity);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        imageArray[position]));

                ((ViewPager) container).addView(view, 0);

                return view;
            } catch (OutOfMemoryError e) {
                try {
                    // The pause gives the runtime a chance to reclaim memory before the second
                    // decode; an interrupt only ends the wait early.
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                final ImageView view = new ImageView(activity);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        imageArray[position]));

                ((ViewPager) container).addView(view, 0);

                return view;
            }
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this, imageArra);

        myPager = (ViewPager) findViewById(R.id.tutorialPager);
        myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.i(LOGTAG, "Page change" + lastpage + " to " + position);
                // No options menu creates the Previous and Next items, so there may be none to
                // update.
                if (prevBtn == null || nextBtn == null)
                    return;
                // Moving back: only landing on page 0 disables Previous, and Next reads "Next"
                // again because the user has left the last page.
                if (lastpage > position) {
                    if (position == 0) {
                        prevBtn.setEnabled(false);
                    }
                    nextBtn.setTitle("Next");
                }

                // Moving forward: Previous is enabled, and the final index turns Next into "Done".
                // With three images, going from 1 to 2 gives 2 == 3 - 1, so "Done" shows; going
                // back to 1 sets "Next" again.
                if (lastpage < position) {
                    if (position < imageArra.length) {
                        prevBtn.setEnabled(true);
                    }

                    if (position == imageArra.length - 1) {
                        nextBtn.setTitle("Done");
                    }
                }

                // Stored only after both comparisons, which need the old value.
                lastpage = position;
            }
        });

        myPager.setAdapter(viewPagerAdapter);

        myPager.setCurrentItem(lastpage);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
