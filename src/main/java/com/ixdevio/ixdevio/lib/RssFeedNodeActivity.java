/*
 * Shows the articles of one RSS feed that belongs to a node identified by an scid string passed in
 * the launch intent. A full-screen progress layout appears first. onStart asks NodeStore for the
 * node, and on success NodeStoreListener builds an RssFeed from the node's title and content URL
 * and hands it to an RssGetter. The RssWatcher callback RssIsHere then swaps in the list layout
 * and binds an adapter whose SingleFeedDataSupplier reads each row straight from that feed.
 * Tapping an article opens a full-screen pager over every article link, starting at the tapped
 * row.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.adapters.DataSupplier;
import com.ixdevio.adapters.DataSupplierBasedAdapter;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.RssGetter;
import com.ixdevio.model.RssFeed;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.MyImageCache;
import com.ixdevio.util.RssWatcher;
import com.ixdevio.view_creators.ViewCreatorForRss;
import com.ixdevio.views.HeaderBarView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is the Activity for showing articles from an rss feed associated with a node
 *
 */
public class RssFeedNodeActivity extends BaseListActivity implements
        RssWatcher,
        PopupMenu.OnMenuItemClickListener,
        DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener {

    /**
     * Extra keys shared by ActivityLauncher, which writes them, and onCreate, which reads them.
     */
    private static final String TITLE_EXTRA = "title_extra";
    private static final String SCID_EXTRA = "scid_extra";

    /**
     * Null until the node request succeeds; the data supplier methods and the click handler
     * dereference it, so they are meant to run only after the feed has been created.
     */
    private RssFeed feed;
    private ImageWorker imageWorker;
    private String scid;
    /**
     * Holds the listener of the pending NodeStore request and is cleared once that request
     * succeeds or fails.
     */
    private NodeStoreListener listener = null;

    /**
     * Builder entry point; callers may set a title and then launch the activity or take the
     * intent.
     */
    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        // This progress layout stays until RssIsHere replaces the content view with the list
        // layout.
        setContentView(R.layout.fullscreen_progress_bar);
        Bundle extras = getIntent().getExtras();
        // Without extras the title, image fetcher and scid are all left unset; ActivityLauncher
        // always supplies both extras.
        if (extras != null) {
            setTitle (extras.getString(TITLE_EXTRA));
            imageWorker = MyImageCache.makeImageFetcher();
            scid = extras.getString(SCID_EXTRA);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh listener and request are made on every start, so returning to the activity
        // fetches the node again.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Every article link is passed, not just the tapped one, so the pager can move across the
        // whole feed; position is used directly as the starting index into that list.
        FullScreenRssViewPagerActivity.ActivityLauncher launcher = FullScreenRssViewPagerActivity.getLauncher();
        for (int i = 0; i< getFeed().size(); i++) {
            String url = getFeed().getArticle(i).getLink();
            launcher.addUrl(url);
        }
        launcher.setStartingIndex(position);
        launcher.setTitle(this.feed.getTitle());
        launcher.launch(this);
    }

    /*********************************************************************************************
     *
     * RssWatcher
     *
     ********************************************************************************************/

    @Override
    public void RssIsHere() {
        // Nothing happens while the feed is still null.
        if (getFeed() != null) {
            setContentView(R.layout.feed_list_activity);
            setTitle(getFeed().getTitle());

            // Show an empty view for a feed without a url or with an invalid one
            if (getFeed().getUrl().isEmpty()) {
                setEmptyView(R.string.empty_feed_message);
            } else if (getFeed().isInvalidUrl()) {
                setEmptyView(R.string.invalid_rss);
            }

            // The same supplier is both the adapter's data source and the view creator's mapper,
            // so both read the same feed.
            final SingleFeedDataSupplier ds = new SingleFeedDataSupplier();
            final DataSupplierBasedAdapter adapter = new DataSupplierBasedAdapter(ds, new ViewCreatorForRss(ds, imageWorker));
            setListAdapter(adapter);
            getHeaderBar().clearRightViews();
        }
    }


    /*********************************************************************************************
     *
     * PopMenus
     *
     ********************************************************************************************/
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        if (menuItem.getItemId() == R.id.module_popup_edit) {
        }
        else if (menuItem.getItemId() == R.id.module_popup_delete) {
        }
        return handled;
    }

    private RssFeed getFeed() {
        return feed;
    }

    private void getRss(){
        // Reads the feed field at call time, so it must run after the feed is assigned, as
        // NodeStoreListener does.
        new RssGetter(this, this).execute(getFeed());
    }

    /**
     * Builds the intent that opens this activity; the title defaults to an empty string, so
     * TITLE_EXTRA is always present.
     */
    public static class ActivityLauncher {
        private final String scid;
        private String title = "";

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        /**
         * Returns this so calls can be chained.
         */
        public ActivityLauncher setTitle(String title){
            this.title = title;
            return this;
        }

        public Intent getIntent() {
            // Uses the application context, so the intent can be built without an activity; launch
            // then starts it from the given one.
            final Intent intent = new Intent(BaseApplication.getContext(), RssFeedNodeActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(TITLE_EXTRA, title);
            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }
    }

/*************************************************************************************************
 * Dialog Fragment
 *
 *************************************************************************************************/
    @Override
    public void DeleteConfirmed(DialogFragment unused) {
    }

    @Override
    public void DeleteCanceled(DialogFragment unused) {

    }

    /*********************************************************************************************
     *
     * DataSuppliers
     *
     *******************************************************************************************/

    public class SingleFeedDataSupplier implements DataSupplier, ViewCreatorForRss.DataMapper {

        /**
         * Row count equals article count; the positions passed to the other methods are used
         * directly as article indexes.
         */
        @Override
        public int getCount() {
            return getFeed().size();
        }

        @Override
        public Object getItem(int position) {
            return getFeed().getArticle(position);
        }

        @Override
        public String getItemsDisplayString(int position) {
            return getFeed().getArticle(position).getTitle();
        }

        @Override
        public String getItemsThumbUrlString(int position) {
            return getFeed().getArticle(position).getThumbUrl();
        }

        @Override
        public String getItemsSummaryString(int position) {
            return getFeed().getArticle(position).getSummary();
        }

        @Override
        public String getItemsDateString(int position) {
            // A new formatter is made per call. The pattern gives month and day without leading
            // zeros, a two-digit year, a 12-hour clock with an AM/PM marker and a short time zone
            // name. Locale.ENGLISH keeps that text in English whatever the device language.
            final SimpleDateFormat df = new SimpleDateFormat("M/d/yy, h:mm a zzz", Locale.ENGLISH);
            Date date = getFeed().getArticle(position).getDate();
            // Articles without a date show an empty string.
            return date != null ? df.format(date) : "";
        }

        @Override
        public String getRssTitleString(int position) {
            // Never shown
            return "";
        }

        @Override
        public boolean showsSummary(int position) {
            // Summaries are shown unless the feed is marked titles-only.
            return ! getFeed().isTitlesOnly();
        }
    }

    /*********************************************************************************************
     * NodeStore listener
     *
     */

    class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node node) {
            // As a non-static inner class this writes the activity's feed directly; the feed
            // starts with only the node's title and absolute content URL before getRss starts
            // fetching it.
            feed = RssFeed.newFeedWithTitleandUrl(node.getTitle(), node.getAbsoluteContentUrl());
            getRss();
            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            // On failure no feed is made, so the progress layout stays and errorCode is not used.
            listener = null;
        }
    }
}
