/*
 * Adds endless paging to a pod-list adapter: the CWAC EndlessAdapter shows a progress row at the
 * end and asks for more data when it is reached. PodListGetter fetches each page into shared
 * storage under the list key, and its listener callbacks tell this adapter whether to keep
 * appending. The wrapped adapter reads that storage directly, so no data is copied here. The page
 * size is taken from the grid's column count and the screen height. A pull-to-refresh reset
 * fetches the first page again and reports back to a weakly held listener.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.ixdevio.getters.PodListGetter;

import java.lang.ref.WeakReference;

class PodListAdapterPaging extends EndlessAdapter implements PodListGetter.PodListGetterListener {
    public interface refreshListener {
        void onRefreshDone();
    }

    WeakReference<refreshListener> googleRefresher = null;
    private PodListGetter getter;
    private Activity activity = null;
    private EmptyListHandler elh = null;
    private String userUuid = null;

    public interface EmptyListHandler {
        void listIsEmpty();
    }

    private final String baseApiUrl;
    private final String storageListKey;

    public PodListAdapterPaging(BaseAdapter baseAdapter, String baseApiUrl, String storageListKey) {
        super(baseAdapter);
        this.baseApiUrl = baseApiUrl;
        this.storageListKey = storageListKey;
        getter = new PodListGetter(storageListKey, baseApiUrl);
        getter.setListener(this);
        // With background running off, EndlessAdapter calls cacheInBackground on the calling
        // thread; the getter's callbacks then end each load through onDataReady.
        setRunInBackground(false);
    }

    /**
     * Cached page size; it stays non-positive until a grid has been measured.
     */
    private int ppr = -1;

    public PodListAdapterPaging setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public PodListAdapterPaging setUserUuid(String value) {
        this.userUuid = value;
        this.getter.setUserUuid(value);
        return this;
    }

    public PodListAdapterPaging setEmptyListHandle(EmptyListHandler elh) {
        this.elh = elh;
        return this;
    }

    /**
     * Computes the page size once and caches it. For example, 3 columns, a screen 1920 pixels tall
     * and rows 480 pixels high give 4 rows, so 3 * 2 * 4 = 24. If there is no activity or no
     * R.id.gridview view, the result is 10 and is not cached, so a later call tries again.
     */
    private int getPodsPerRequest() {

        int ppr = 0;
        if (this.ppr > 0) {
            ppr = this.ppr;
        }
        else {
            GridView view = null;
            if (activity != null) {
                view = (GridView)activity.findViewById(R.id.gridview);
            }

            if (view != null) {
                int numCols = view.getNumColumns();

                Display display = activity.getWindowManager().getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);

                int rowHeight = (int)activity.getResources().getDimension(R.dimen.pod_grid_item_hieght);

                int rows = outSize.y / rowHeight;

                // Twice as many pods as fit on one screen
                this.ppr = (numCols * 2) * rows;

                ppr = this.ppr;
            }
            else {
                ppr = 10;
            }
        }

        return ppr;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {

        // Only starts the fetch and returns true; the new rows appear when the getter calls
        // pageDownloadSuccess or pageDownloadError.
        getter.setPodsPerPage(getPodsPerRequest());
        getter.getPage(false);
        return true;
    }

    @Override
    protected void appendCachedData() {
        //this adapter keeps all of it's data in the UUIDLISTLIST all the time an cacheInBackgound triggers an update to it
        //Therefore this method does not need to do anything it is overriding this method to stop the default implementation from running
    }

    @Override
    public int getCount() {
        // EndlessAdapter adds a pending row while it keeps appending, so zero is seen only after
        // appending has stopped with an empty list. The handler runs on every such call, not just
        // once.
        int count = super.getCount();
        if (count == 0 && this.elh != null) {
            this.elh.listIsEmpty();
        }
        return count;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        ProgressBar view = new ProgressBar(this.activity);
        return view;
    }

    /**
     * The listener is held weakly, so a pending refresh does not keep a fragment or activity
     * alive; a null listener just skips the done callback.
     */
    public void reset(refreshListener googleRefresher) {
        if (googleRefresher == null) {
            this.googleRefresher = null;
        }
        else {
            this.googleRefresher = new WeakReference<refreshListener>(googleRefresher);
        }
        getter.setPodsPerPage(getPodsPerRequest());
        getter.getPage(true);
    }

    @Override
    public void pageDownloadSuccess(boolean wasFullPage) {
        // A short page means the end of the list, so the progress row and further loads stop.
        if (!wasFullPage) {
            this.stopAppending();
        }
        this.onDataReady();
    }

    @Override
    public void pageResetDownloadSuccess(boolean wasFullPage) {
        if(this.googleRefresher != null && this.googleRefresher.get() != null) {
            this.googleRefresher.get().onRefreshDone();
        }

        // A full first page after a reset means more may follow, so appending, which an earlier
        // short page may have stopped, is turned back on.
        if (wasFullPage) {
            this.restartAppending();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void pageDownloadError() {
        // not stopping appending here
        this.onDataReady();
    }
}
