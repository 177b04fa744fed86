// Stand-in for the QuickReturn library (com.felipecsl.quickreturn), which is not served here.
// Only what the app calls: forView(ViewGroup) and addTargetView(View, int, int).
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public abstract class QuickReturnAttacher {

    public static QuickReturnAttacher forView(ViewGroup viewGroup) {
        if (viewGroup instanceof AbsListView)
            return new AbsListViewQuickReturnAttacher((AbsListView) viewGroup);
        throw new UnsupportedOperationException("QuickReturn stand-in supports AbsListView only");
    }

    /** position 0 places the target view above the list (the only placement the app uses). */
    public abstract void addTargetView(View view, int position, int viewHeight);
}
