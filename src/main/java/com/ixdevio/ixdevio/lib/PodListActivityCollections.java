/*
 * Shows a grid of pods whose ids live in the shared UuidListList under a list key; the grid is
 * either the user's own list or an explore list, chosen by a boolean intent extra.
 * ActivityLauncher packs the extras, and onCreate unpacks them into a Params builder. onCreate
 * then hands Params to FirstFragment through its arguments bundle and adds the fragment only if
 * none is already tagged. FirstFragment wraps its PodGridAdapter in PodListAdapterPaging, which
 * fetches pages into the shared list and redraws the grid. Clicks on grid items call back into the
 * hosting activity through PodGridItemViewController. The logged-in user arrives asynchronously
 * from UserStore, and the add-pod action waits on it.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.views.AddPodView;
import com.ixdevio.views.PodGridItemView;

import java.util.ArrayList;

/**
 * Hosts one FirstFragment and serves as the controller for every grid item view, since the adapter
 * casts the fragment's activity to PodGridItemViewController.
 */
public class PodListActivityCollections extends FragmentBasedIxdevioActivity implements PodGridItemView.PodGridItemViewController {
    public static final int MINE_TAB = 0;
    public static final int EXPLORE_TAB = 1;
    private static final String IS_MINE_TYPE_EXTRA = "plimt";

    private static final String TITLE_EXTRA = "pltitle";


    /**
     * Entry point for starting this screen, because onCreate rejects an intent without extras.
     */
    public static ActivityLauncher getLauncher(String apiBase) {
        return new ActivityLauncher(apiBase);
    }
    private static final String API_BASE_EXTRA = "plab";

    /**
     * Builder for the launch intent; unless the setters are called it opens the explore variant
     * titled "Vaults".
     */
    public static class ActivityLauncher {
        private final String apiBase;
        boolean isMineType = false;
        String title = "Vaults";

        public ActivityLauncher(String apiBase) {
            this.apiBase = apiBase;
        }

        public ActivityLauncher setIsMineType(boolean value) {
            isMineType = value;
            return  this;
        }
        public ActivityLauncher setTitle(String value) {
            title = value;
            return this;
        }

        public void launch(Activity launchingActivty) {
            Intent intent = getIntent();

            launchingActivty.startActivity(intent);
        }

        /**
         * Builds the intent from the application context, so it can be created without an activity
         * at hand; launch starts it from the caller.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), PodListActivityCollections.class);

            intent.putExtra(API_BASE_EXTRA, apiBase);
            intent.putExtra(IS_MINE_TYPE_EXTRA, isMineType);
            intent.putExtra(TITLE_EXTRA, title);

            return intent;
        }
    }

    /**
     * Looks the dialog up by its tag first, so repeated calls leave at most one unverified-user
     * dialog showing.
     */
    public void createUnregisteredUserDialog() {
        DialogFragment frag = (DialogFragment)getFragmentManager().findFragmentByTag("unverified2");

        if(frag == null) {
            DialogFragment newFragment = UnverifiedUserDialogFragment.newInstance(R.string.verify_text_one_mine);
            newFragment.show(getFragmentManager(), "unverified2");
        }
    }

    /**
     * Stays null until the UserStore request succeeds; it also stays null if the request fails,
     * and addPodClicked depends on that.
     */
    private User loggedInUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every extra below is read without a default check for strings, so an intent not built by
        // ActivityLauncher is refused here.
        if (this.getIntent().getExtras() == null) {
            throw new IllegalArgumentException("Use the launcher luke");
        }

        String apiBase = this.getIntent().getStringExtra(API_BASE_EXTRA);
        boolean isMineTab = this.getIntent().getBooleanExtra(IS_MINE_TYPE_EXTRA, false);
        this.setTitle(this.getIntent().getStringExtra(TITLE_EXTRA));

        // A bare container with a freshly generated id, used only as the target view for the
        // fragment transaction below.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(View.generateViewId());
        setContentView(layout);

        Params params;
        // Both variants use apiBase as the list key as well as the API base. Only the mine variant
        // enables the add button, banner, verification check and long press; the explore variant
        // also takes its title from the intent.
        if (isMineTab) {
            params = new Params("Mine", apiBase, "mine", apiBase).setChecksVerified(true).setHasAddButton(true).setHasBanner(true).setSuportsLongPress(true);

        }
        else {
            params = new Params(this.getIntent().getStringExtra(TITLE_EXTRA), apiBase, "explore", apiBase).setChecksVerified(false);
        }

        // Starts the asynchronous lookup of the logged-in user; the result lands in loggedInUser
        // through UserStoreListener.
        this.userListener = new UserStoreListener();
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), this.userListener);


        // After the activity is recreated, the fragment manager restores the tagged fragment, so a
        // new one is added only on a first launch.
        PodListActivityCollections.FirstFragment prevFragment = (PodListActivityCollections.FirstFragment)getSupportFragmentManager().findFragmentByTag("myFirstFragment");

        if (prevFragment == null) {
            PodListActivityCollections.FirstFragment myFragment = PodListActivityCollections.FirstFragment.newInstance(params);

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(layout.getId(), myFragment, "myFirstFragment");
            t.commit();
        }
    }

    @Override
    public void iconClicked(Node node) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);

        launcher.launch(this.getActivity());
    }

    @Override
    public void addPodClicked() {
        // A click before the user lookup has succeeded, or after it failed, is ignored. An
        // unverified user gets the dialog, and a verified user goes to the new-node editor.
        if(this.loggedInUser != null) {
            if(!loggedInUser.getVerified()) {
                DialogFragment newFragment = UnverifiedUserDialogFragment.newInstance(R.string.verify_text_one_mine);
                newFragment.show(getActivity().getFragmentManager(), "unverified2");
            }
            else {
                EditNodeActivity.getLauncherForNew().launch(this);
            }
        }
    }

    @Override
    public void podTitleClicked(Node node) {
        iconClicked(node);
    }

    /**
     * Opens the author's profile, passing the node's user id under the "uuid" extra.
     */
    @Override
    public void authorNameClicked(Node node) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("uuid", node.getUserUuid());
        startActivity(intent);
    }

    /**
     * Holds the pending listener until a result arrives; both callbacks set it back to null.
     */
    private UserStoreListener userListener = null;

    /**
     * Inner class so its callbacks can write the outer activity's loggedInUser and userListener
     * fields.
     */
    class UserStoreListener implements Store.StoreListener<User> {
        @Override
        public void requestSuccess(User item) {
            PodListActivityCollections.this.loggedInUser = item;
            PodListActivityCollections.this.userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            PodListActivityCollections.this.userListener = null;
        }
    }

    /**
     * Fluent option set for one grid; every flag is false unless its setter is called, and each
     * setter returns the same instance for chaining.
     */
    private static class Params {
        final String title;
        final String listKey;
        final String listType;
        final String apiBase;
        private Params(String title, String listKey, String listType, String apiBase) {
            this.title = title;
            this.listKey = listKey;
            this.listType = listType;
            this.apiBase = apiBase;
        }

        boolean hasAddButton = false;
        public Params setHasAddButton(boolean hasAddButton) {
            this.hasAddButton = hasAddButton;
            return this;
        }

        boolean hasBanner = false;
        public Params setHasBanner(boolean hasBanner) {
            this.hasBanner = hasBanner;
            return this;
        }

        boolean checksVerified = false;
        public Params setChecksVerified(boolean checksVerified) {
            this.checksVerified = checksVerified;
            return this;
        }

        boolean supportsLongPress = false;
        public Params setSuportsLongPress(boolean value) {
            this.supportsLongPress = value;
            return this;
        }
    }

    /**
     * Grid screen built only through newInstance. It reads all its options from the arguments
     * bundle, so the fragment manager can recreate it with the same options.
     */
    public static class FirstFragment extends Fragment
                 implements PodListAdapterPaging.refreshListener, SwipeRefreshLayout.OnRefreshListener{

        /**
         * Bundle keys private to this fragment; newInstance writes them and onCreate reads them
         * back.
         */
        private static final String LIST_KEY_EXTRA = "01";
        private static final String LIST_TYPE_EXTRA = "02";
        private static final String HAS_ADD_BUTTON_EXTRA = "03";
        private static final String HAS_BANNER_EXTRA = "04";
        private static final String CHECKS_VERIFIED_EXTRA = "05";
        private static final String HAS_LONG_PRESS_MENU = "06";
        private static final String API_BASE = "07";
        private static final String TITLE_EXTRA = "08";


        String listKey;
        String listType;
        String title;
        String apiBase;
        boolean hasAddButton;
        boolean hasBanner;
        boolean checksVerified;
        /**
         * The initial true is always overwritten in onCreate from the arguments.
         */
        boolean supportsLongPress = true;

        /**
         * Copies every Params field into the arguments bundle, which onCreate requires.
         */
        public static FirstFragment newInstance(Params params) {
            FirstFragment f = new FirstFragment();

            Bundle b = new Bundle();
            b.putString(LIST_KEY_EXTRA, params.listKey);
            b.putString(API_BASE, params.apiBase);
            b.putString(LIST_TYPE_EXTRA, params.listType);
            b.putString(TITLE_EXTRA, params.title);
            b.putBoolean(HAS_ADD_BUTTON_EXTRA, params.hasAddButton);
            b.putBoolean(HAS_BANNER_EXTRA, params.hasBanner);
            b.putBoolean(CHECKS_VERIFIED_EXTRA, params.checksVerified);
            b.putBoolean(HAS_LONG_PRESS_MENU, params.supportsLongPress);
            f.setArguments(b);

            return f;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            listKey = getArguments().getString(LIST_KEY_EXTRA);
            listType = getArguments().getString(LIST_TYPE_EXTRA);
            title = getArguments().getString(TITLE_EXTRA);
            apiBase = getArguments().getString(API_BASE);
            hasAddButton = getArguments().getBoolean(HAS_ADD_BUTTON_EXTRA);
            hasBanner = getArguments().getBoolean(HAS_BANNER_EXTRA);
            checksVerified = getArguments().getBoolean(CHECKS_VERIFIED_EXTRA);
            supportsLongPress = getArguments().getBoolean(HAS_LONG_PRESS_MENU);

            baseAdapter = new PodGridAdapter();

            // PodGridAdapter supplies the item views from the shared list, and the paging wrapper
            // adds the loading row and fetches further pages into that list under listKey.
            adapter = new PodListAdapterPaging(baseAdapter, apiBase, listKey);

            // Only these two titles get an empty-list message; any other title shows an empty
            // grid. The handler casts the host, so the hosting activity must be a IxdevioActivity.
            if (title.equals("Following")) {
                adapter.setEmptyListHandle(new PodListAdapterPaging.EmptyListHandler() {
                    @Override
                    public void listIsEmpty() {
                        IxdevioActivity act = (IxdevioActivity)FirstFragment.this.getActivity();
                        act.setEmptyView(R.string.not_following_pods);
                    }
                });
            }
            else if (title.equals("Featured")) {
                adapter.setEmptyListHandle(new PodListAdapterPaging.EmptyListHandler() {
                    @Override
                    public void listIsEmpty() {
                        IxdevioActivity act = (IxdevioActivity)FirstFragment.this.getActivity();
                        act.setEmptyView(R.string.no_featured_pods);
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // The swipe layout's refresh gesture calls onRefresh, which resets the paging adapter;
            // the spinner stops in onRefreshDone.
            View v = inflater.inflate(R.layout.activity_pod_grid, container, false);

            gridFreshener = (SwipeRefreshLayout)v.findViewById(R.id.nll_swiper);
            gridFreshener.setColorSchemeResources(R.color.light_gray);
            gridFreshener.setOnRefreshListener(this);

            grid = (GridView)v.findViewById(R.id.grid);
            grid.setSelector(android.R.color.transparent);

            final View banner = v.findViewById(R.id.banner);
            // The banner shows only for grids that ask for it and only until the user dismisses it
            // once, since the dismissal is persisted.
            if (!hasBanner || bannerDismissed()) {
                banner.setVisibility(View.GONE);
            }
            else {
                banner.setVisibility(View.VISIBLE);
                ImageButton dismissButton = (ImageButton)banner.findViewById(R.id.goAwayButton);
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissBanner();
                        banner.setVisibility(View.GONE);
                    }
                });

                // Posted so that the touch-delegate action runs after the current layout pass,
                // once the banner and button have their sizes; it widens the dismiss button's
                // touch area.
                banner.post(FragmentBasedIxdevioActivity.getTouchDelegateAction(banner, dismissButton, 50, 50, 150, 50));
            }

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            adapter.setActivity(this.getActivity());
            grid.setAdapter(adapter);
        }

        @Override
        public void onStart() {
            super.onStart();

            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRefresh() {
            adapter.reset(this);
        }

        @Override
        public void onRefreshDone() {
            gridFreshener.setRefreshing(false);
        }

        /**
         * Stored in PersistedData, so the dismissal lasts beyond this screen and every fragment
         * that reads this flag shares it.
         */
        private boolean bannerDismissed() {
            return PersistedData.makePersistedData().getBannerDismissed();
        }

        private void dismissBanner() {
            PersistedData.makePersistedData().putBannerDismissed(true).commit();
        }

        /**
         * Any broadcast delivered here just redraws the grid from the shared list.
         */
        private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };

        PodListAdapterPaging adapter = null;

        GridView grid = null;
        SwipeRefreshLayout gridFreshener = null;

        PodGridAdapter baseAdapter;
        /**
         * Reads the shared list on every call instead of keeping a copy, so a notifyDataSetChanged
         * picks up pages the getter has written.
         */
        private class PodGridAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                ArrayList<String> list = UuidListList.getInstance().getList(listKey);
                int add =  FirstFragment.this.hasAddButton ? 1 : 0;
                if (list != null) {
                    add += list.size();
                }
                return add;
            }

            @Override
            public Object getItem(int position) {
                String scid = null;
                if (FirstFragment.this.hasAddButton) {
                    if (position > 0) {
                        scid = UuidListList.getInstance().getList(listKey).get(position-1);
                    }
                }
                else {
                    scid = UuidListList.getInstance().getList(listKey).get(position);
                }

                return scid;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;

                // Position 0 is always the add tile when the button is enabled. Because
                // getItemViewType puts it in its own type, a recycled view offered here is an
                // AddPodView whose controller was already set.
                if (FirstFragment.this.hasAddButton && position == 0) {
                    if (convertView != null) {
                        view = convertView;
                    }
                    else {
                        AddPodView addPodView = new AddPodView(FirstFragment.this.getActivity());
                        view = addPodView;
                        addPodView.setController((PodGridItemView.PodGridItemViewController)(FirstFragment.this.getActivity()));
                    }
                }
                else {
                    PodGridItemView podGridItemView = null;
                    // A recycled view here always has type 0, which is what makes the cast to
                    // PodGridItemView hold; it is cleared before being rebound to a new id.
                    if(convertView != null) {
                        podGridItemView = (PodGridItemView)convertView;
                        view = podGridItemView;
                        podGridItemView.recycleView();
                    }
                    if (view == null) {
                        podGridItemView = new PodGridItemView(FirstFragment.this.getActivity());
                        view = podGridItemView;
                    }

                    // listType is "mine" only for the mine variant built in the activity's
                    // onCreate.
                    podGridItemView.setShowAsMine(FirstFragment.this.listType.equals("mine"));
                    podGridItemView.setScid((String)getItem(position));
                    podGridItemView.setController((PodGridItemView.PodGridItemViewController)(FirstFragment.this.getActivity()));
                }

                return view;
            }

            @Override
            public int getItemViewType(int position) {
                return (FirstFragment.this.hasAddButton && position == 0) ? 1 : 0;
            }

            @Override
            public int getViewTypeCount() {
                return FirstFragment.this.hasAddButton ? 2 : 1;
            }
        }
    }
}
