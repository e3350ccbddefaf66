/*
 * A replacement of cwac-endless (com.commonsware.cwac.endless.EndlessAdapter, 1.2-style API)
 * written for this project, with only the members the code calls.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and, while more data may come, adds one last row showing the pending view.
 * When that row is shown, cacheInBackground is run to fetch more:
 * <ul>
 * <li>run in background (the default): on a worker thread; back on the main thread a true result
 * calls appendCachedData, a false result or an exception stops appending; then the pending row is
 * released and the list notified.</li>
 * <li>setRunInBackground(false): on the main thread. The subclass's data arrives later on its own
 * (its listener adds it) and the subclass calls onDataReady, which releases the pending row and
 * notifies; appendCachedData is not called on this path. A false result or an exception stops
 * appending.</li>
 * </ul>
 * Changes of the wrapped adapter are passed on to this adapter's observers.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean keepOnAppending = true;
    private boolean runInBackground = true;
    /** True from the start of a fetch until its data is ready. */
    private boolean loading = false;
    private View pendingView = null;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                EndlessAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                EndlessAdapter.super.notifyDataSetInvalidated();
            }
        });
    }

    /** Fetches the next data. True when more may come after it. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds the data fetched by cacheInBackground to the wrapped adapter (background path only). */
    protected abstract void appendCachedData();

    /** The view of the last row while more data is on its way. */
    protected abstract View getPendingView(ViewGroup parent);

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /** No more pending row and no more fetches until restartAppending. */
    public void stopAppending() {
        if (keepOnAppending) {
            keepOnAppending = false;
            super.notifyDataSetChanged();
        }
    }

    /** The pending row comes back, so the next fetch starts when it is shown. */
    public void restartAppending() {
        if (!keepOnAppending) {
            keepOnAppending = true;
            super.notifyDataSetChanged();
        }
    }

    /** The data of the current fetch is in: the pending row is released and the list redrawn. */
    public void onDataReady() {
        loading = false;
        pendingView = null;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // A BaseAdapter tells its observers, this adapter among them; other adapters can't be told.
        if (wrapped instanceof BaseAdapter) {
            ((BaseAdapter) wrapped).notifyDataSetChanged();
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (position >= wrapped.getCount()) {
            return null;
        }
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (position >= wrapped.getCount()) {
            return -1;
        }
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= wrapped.getCount()) {
            // The pending row is never recycled into an item row.
            return IGNORE_ITEM_VIEW_TYPE;
        }
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position >= wrapped.getCount()) {
            return false;
        }
        return wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPendingRow(position)) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
            }
            View shown = pendingView;
            if (!loading) {
                loading = true;
                startFetch();
            }
            return shown;
        }
        return wrapped.getView(position, convertView, parent);
    }

    private void startFetch() {
        if (runInBackground) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    boolean more;
                    Exception failure = null;
                    try {
                        more = cacheInBackground();
                    } catch (Exception e) {
                        more = false;
                        failure = e;
                    }
                    final boolean keep = more && failure == null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (keep) {
                                appendCachedData();
                            } else {
                                stopAppending();
                            }
                            onDataReady();
                        }
                    });
                }
            });
        } else {
            boolean more;
            try {
                more = cacheInBackground();
            } catch (Exception e) {
                more = false;
            }
            // A true result leaves appending as it is: the subclass may already have stopped it
            // (a last page answered at once) and its onDataReady ends this fetch.
            if (!more) {
                stopAppending();
                onDataReady();
            }
        }
    }
}
