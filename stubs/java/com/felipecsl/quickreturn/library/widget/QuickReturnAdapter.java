// Stand-in for the QuickReturn library (com.felipecsl.quickreturn), which is not served here.
// Wraps the app's adapter and puts one empty placeholder row, as high as the target view, on top.
package com.felipecsl.quickreturn.library.widget;

import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class QuickReturnAdapter implements ListAdapter {

    public static final int PLACEHOLDER_ROWS = 1;

    private final ListAdapter wrappedAdapter;
    private final SparseIntArray rowHeights = new SparseIntArray();
    private int targetViewHeight;

    public QuickReturnAdapter(ListAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    public void setTargetViewHeight(int targetViewHeight) {
        this.targetViewHeight = targetViewHeight;
    }

    /** Top of the given row, measured from the top of the placeholder. */
    public int getOffsetOf(int position) {
        int offset = 0;
        for (int i = 0; i < position; i++)
            offset += rowHeights.get(i);
        return offset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (position < PLACEHOLDER_ROWS) {
            v = convertView != null ? convertView : new View(parent.getContext());
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, targetViewHeight));
            rowHeights.put(position, targetViewHeight);
        } else {
            v = wrappedAdapter.getView(position - PLACEHOLDER_ROWS, convertView, parent);
            int height = v.getHeight();
            if (height <= 0) {
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                v.measure(unspecified, unspecified);
                height = v.getMeasuredHeight();
            }
            rowHeights.put(position, height);
        }
        return v;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount() + PLACEHOLDER_ROWS;
    }

    @Override
    public Object getItem(int position) {
        return position < PLACEHOLDER_ROWS ? null : wrappedAdapter.getItem(position - PLACEHOLDER_ROWS);
    }

    @Override
    public long getItemId(int position) {
        return position < PLACEHOLDER_ROWS ? -1 : wrappedAdapter.getItemId(position - PLACEHOLDER_ROWS);
    }

    @Override
    public int getItemViewType(int position) {
        return position < PLACEHOLDER_ROWS ? wrappedAdapter.getViewTypeCount()
                : wrappedAdapter.getItemViewType(position - PLACEHOLDER_ROWS);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= PLACEHOLDER_ROWS && wrappedAdapter.isEnabled(position - PLACEHOLDER_ROWS);
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }
}
