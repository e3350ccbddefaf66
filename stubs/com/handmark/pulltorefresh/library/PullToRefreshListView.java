/*
 * A replacement of Android-PullToRefresh (com.handmark.pulltorefresh.library) written for this
 * project, with only the members the code calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that can be pulled down from its top to refresh. The XML attributes are given to
 * the inner ListView too (divider, selector, ...); it takes the id android.R.id.list so the
 * layout's id stays on this wrapper.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        if (listView.getAdapter() == null || listView.getAdapter().isEmpty()
                || listView.getChildCount() == 0) {
            return true;
        }
        if (listView.getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = listView.getChildAt(0);
        return first.getTop() >= listView.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    /**
     * Shows the view in the list's place while the list is empty. The view is added to this
     * layout, replacing an earlier empty view.
     */
    public void setEmptyView(View emptyView) {
        ListView listView = getRefreshableView();
        if (listView.getEmptyView() != null) {
            removeView(listView.getEmptyView());
        }
        if (emptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        listView.setEmptyView(emptyView);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
