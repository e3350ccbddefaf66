/*
 * Shows a scrolling list of pods whose ids are read from UuidListList under a key passed by
 * ActivityLauncher. If the launch carried an API base, the list is wrapped in
 * PodListAdapterPaging, which fetches pages into that list and supports pull-to-refresh; without
 * one, refresh is disabled and the list shows whatever is already stored. onCreate must read the
 * extras before setContentView, because setContentView triggers onContentChanged, which builds the
 * adapters from them. Tapping a row opens the node viewer on that pod.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.views.PodListItemView;

public class PodListView_node extends BaseListActivity implements PodListItemView.PodListItemController, SwipeRefreshLayout.OnRefreshListener, PodListAdapterPaging.refreshListener {
    private static final String API_BASE_EXTRA = "apibase_extra";
    private static final String LIST_KEY_EXTRA = "list_key_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final String USER_UUID_EXTRA = "user_extra";

    private View emptyView;

    /**
     * The only way to build a valid launch intent; onCreate rejects an intent without extras.
     */
    public static ActivityLauncher getLauncher(String key, String apiBase) {
        return new ActivityLauncher(key, apiBase);
    }

    public static class ActivityLauncher {
        private final String key;
        private final String apiBase;
        /**
         * Title and user id default to empty strings, so an activity started through the launcher
         * gets empty values rather than missing ones.
         */
        private String title = "";
        private String userUuid = "";

        private ActivityLauncher(String key, String apiBase) {
            this.key = key;
            this.apiBase = apiBase;
        }

        public ActivityLauncher setTitle(String value) {
            this.title = value;
            return this;
        }

        public ActivityLauncher setUserUuid(String value) {
            this.userUuid = value;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), PodListView_node.class);

            intent.putExtra(LIST_KEY_EXTRA, key);
            intent.putExtra(API_BASE_EXTRA, this.apiBase);
            intent.putExtra(TITLE_EXTRA, this.title);
            intent.putExtra(USER_UUID_EXTRA, this.userUuid);

            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }
    }

    private String key = "";
    private String apiBase = "";
    private String userUuid = "";
    private SwipeRefreshLayout listFreshener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getIntent().getExtras() == null) {
            // Fails immediately on an intent not built by ActivityLauncher.
            throw new IllegalAccessError("Use the launcher luke");
        }

        // Read before setContentView, since that call runs onContentChanged, which uses these
        // fields.
        this.key = this.getIntent().getExtras().getString(LIST_KEY_EXTRA);
        this.apiBase = this.getIntent().getExtras().getString(API_BASE_EXTRA);
        this.userUuid = this.getIntent().getExtras().getString(USER_UUID_EXTRA);

        setContentView(R.layout.node_list_layout);
        LayoutInflater inflater = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An overlay saying "none", hidden until the ListView finds its adapter empty; it is added
        // over the whole content area below.
        emptyView = inflater.inflate(R.layout.activity_empty_content, null, false);
        TextView tv = (TextView)emptyView.findViewById(R.id.empty_act_empty_text_sting);
        tv.setText(R.string.none);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        emptyView.setVisibility(View.GONE);

        addContentView(emptyView, params);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws on every start, since the shared list may have changed while the activity was
        // stopped; after setup this field holds the paging adapter whenever one exists.
        if (this.baseAdapter != null) {
            this.baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefreshDone() {
        this.listFreshener.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Only reachable when paging is set up, because the refresh gesture is disabled when there
        // is no API base.
        this.adapter.reset(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        this.setTitle(this.getIntent().getStringExtra(TITLE_EXTRA));

        this.listFreshener = (SwipeRefreshLayout)this.findViewById(R.id.nll_swiper);
        this.listFreshener.setColorSchemeResources(R.color.light_gray);

        this.listFreshener.setOnRefreshListener(this);

        if (apiBase != null) {
            this.listFreshener.setEnabled(true);
        }
        else {
            this.listFreshener.setEnabled(false);
        }

        this.baseAdapter = new PodListAdapter();

        // With an API base, the plain adapter is wrapped for paging, and the wrapper replaces it
        // in baseAdapter so the list and onStart both use it.
        if (apiBase != null) {
            this.adapter = new PodListAdapterPaging(baseAdapter, this.apiBase, this.key);
            this.adapter.setActivity(this);
            // An empty user id, the launcher default, leaves the paging adapter's user id unset.
            if (!this.userUuid.isEmpty()) {
                this.adapter.setUserUuid(this.userUuid);
            }

            baseAdapter = this.adapter;
        }

        ListView listView = (ListView) findViewById(R.id.nll_list);
        listView.setAdapter(baseAdapter);
        listView.setEmptyView(this.emptyView);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    private BaseAdapter baseAdapter = null;
    private PodListAdapterPaging adapter = null;

    @Override
    public void rOnViewClicked(Node node) {
        // Fails at once on a null node instead of inside the launcher.
        if (node == null) {
            throw new NullPointerException();
        }

        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);

        launcher.launch(this.getActivity());
    }

    /**
     * Reads the shared list on every call, so notifyDataSetChanged picks up pages the getter has
     * written; getItem and getItemId carry no data.
     */
    private class PodListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 for an empty key or a list that has not been stored yet, so getView is
            // never asked for a row in those cases.
            return (key.isEmpty() || UuidListList.getInstance().getList(key) == null) ? 0 : UuidListList.getInstance().getList(key).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PodListItemView rowView;
            if (convertView == null) {
                rowView = new PodListItemView(PodListView_node.this);
                rowView.setController(PodListView_node.this);
            } else {
                rowView = (PodListItemView) convertView;
                // A recycled row is cleared before it is bound to the id at this position; the
                // controller set when the row was created still applies.
                rowView.recycle();
            }

            rowView.setScid(UuidListList.getInstance().getList(key).get(position));
            return rowView;
        }
    }
}
