// Stand-in for the QuickReturn library (com.felipecsl.quickreturn), which is not served here.
// Moves the target (header) view with the list: it scrolls away with the content and comes
// back as soon as the list is scrolled up again. Clicks are passed on without the placeholder row.
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;

public class AbsListViewQuickReturnAttacher extends QuickReturnAttacher
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private final AbsListView listView;
    private AdapterView.OnItemClickListener onItemClickListener;
    private View targetView;
    private int targetHeight;
    private int lastScrollY;
    private float translation;

    public AbsListViewQuickReturnAttacher(AbsListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void addTargetView(View view, int position, int viewHeight) {
        if (adapter() == null)
            throw new UnsupportedOperationException("The list adapter must be a QuickReturnAdapter");
        adapter().setTargetViewHeight(viewHeight);
        targetView = view;
        targetHeight = viewHeight;
        lastScrollY = scrollY();
        translation = 0;
        view.setTranslationY(0);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(parent, view, position - QuickReturnAdapter.PLACEHOLDER_ROWS, id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (targetView == null)
            return;
        int y = scrollY();
        int height = targetView.getHeight() > 0 ? targetView.getHeight() : targetHeight;
        // Follows the content while scrolling down, returns while scrolling up, stays in 0..-height.
        translation = Math.max(-height, Math.min(0, translation - (y - lastScrollY)));
        lastScrollY = y;
        targetView.setTranslationY(translation);
    }

    /** Pixels the content has scrolled, from the row heights the adapter has seen. */
    private int scrollY() {
        if (listView.getChildCount() == 0 || adapter() == null)
            return 0;
        return adapter().getOffsetOf(listView.getFirstVisiblePosition()) - listView.getChildAt(0).getTop();
    }

    private QuickReturnAdapter adapter() {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof WrapperListAdapter)
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof QuickReturnAdapter ? (QuickReturnAdapter) adapter : null;
    }
}
