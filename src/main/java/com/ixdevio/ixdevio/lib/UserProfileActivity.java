/*
 * Shows one person's profile as a list whose header holds their details and counts, followed by
 * their activity feed. The uuid comes from the intent, or from the logged-in user if the intent
 * has none. onStart asks UserStore for that user. The first success replaces the progress layout
 * with the list layout, builds the header and the feed adapters, and fills the header. Each later
 * success fills the header again and, after a short pause, prepends newer feed items. The unfollow
 * and delete dialogs report back through the listener interfaces. The fields set just before each
 * dialog opens tell the callbacks which user, pod or node the choice applies to.
 */
package com.ixdevio.ixdevio.lib;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.adapters.ActivityFeedItemAdapter;
import com.ixdevio.adapters.EnhancedFeedDataMapper;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.clickers.FollowClicker;
import com.ixdevio.clickers.UserListClicker;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.MyImageCache;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ProfileCountButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the feed item view callbacks and the unfollow, delete and report dialog listeners, so
 * those views and fragments call back into this activity.
 */
public class UserProfileActivity extends BaseListActivity
        implements ActivityItem_NodeView.ActivityItemNodeViewController,
        UnfollowDialogFragment.UnfollowDialogFragmentListener,
        DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener,
        ReportUserDialogFragment.ReportUserDialogListener {

    // region UI controls
    RoundedImageView userImage;
    /**
     * Stays null until setupWidgets runs, and UserStoreListener uses that to tell the first
     * successful load from later ones.
     */
    TextView fullnameTV = null;
    TextView usernameTV;
    TextView userLevelTV;
    TextView bioTV;
    ProfileCountButton usersFollowingUserBTN;
    ProfileCountButton userfollowedByUserBTN;
    ProfileCountButton podsfollowedByUserBTN;
    ProfileCountButton podsBTN;
    ToggleButton followBTN;
    Button editProfileBTN;
    TextView moreBtn;
    // endregion

    // region Class level stuff
    private String uuid;
    private String userName;
    /**
     * One list shared by the data mapper, the item adapter and the paging adapter. It is cleared
     * and prepended in place, never replaced, so all three keep working on the same items.
     */
    private List<News> newsItems = new ArrayList<>();
    private ActivityFeedItemAdapter adapter;
    /**
     * Created in onStart and cleared in onStop. requestFailed compares itself with this field, so
     * a listener from a stopped screen shows no error.
     */
    private UserStoreListener listener = null;
    private User user = null;
    private ImageWorker imageWorker = null;
    /**
     * Set to true in setupWidgets when the uuid matches the logged-in user, and never set back to
     * false.
     */
    private boolean userSameAsLoggedIn = false;
    /**
     * Unfollow context read by showUnfollowDialog and onPodPositiveClick. A null node with type 0
     * means the profile's own user, and a pod with POD_TYPE means a pod tapped in the feed.
     */
    private Node nodeToUnfollow = null;
    private int unfollowType;
    private boolean isActivityUnfollow = false;
    private ActivityAdapter aAdapter;
    /**
     * Starts as Logged, and onCreate switches it to User for someone else's profile. Both the
     * feed's paging URI and getLatestNews build their API URI from it.
     */
    private ActivityAdapter.ParsingFor parseType = ActivityAdapter.ParsingFor.Logged;
    /**
     * Used only for the analytics event in DeleteConfirmed; the delete request takes its scid from
     * the dialog tag.
     */
    private Node nodeToDelete = null;
    /**
     * Read from the "display_pullout" extra; it chooses between the pullout menu button and a back
     * button in the header bar.
     */
    private boolean displayPullout;

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is already in place when views are
        // created.
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);
        userImage = new RoundedImageView(this);
        userImage = null;
        // When no "uuid" extra is given, the logged-in user's uuid is used instead, so the screen
        // shows the current user's own profile.
        uuid = getIntent().getStringExtra("uuid");

        if (uuid == null) {
            uuid = PassportUser.getLoggedInUserUuid();
        }

        // Only another person's profile switches the feed to the User parse type.
        if (!uuid.equals(PassportUser.getLoggedInUserUuid())) {
            parseType = ActivityAdapter.ParsingFor.User;
        }

        displayPullout = getIntent().getBooleanExtra("display_pullout", false);

        // Only a progress bar shows until the user loads; requestSuccess then swaps in the list
        // layout.
        setContentView(R.layout.small_progress_bar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so follow-state broadcasts are
        // handled only while the screen is in the foreground.
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("com.ixdevio.ulu_bm");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, bmActions);
    }

    @Override
    protected void onStart() {
        super.onStart();
        listener = new UserStoreListener();
        // Each start creates a new listener and asks the store for the user with the getter the
        // store supplies for this uuid.
        UserStore.getInstance().request(uuid, UserStore.getInstance().getGetter(uuid), listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the reference only makes requestFailed ignore later failures. requestSuccess
        // does not check this field.
        listener = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // Cancels any pending delayed feed refresh so it cannot run after the screen is paused.
        handler.removeCallbacks(delayedRefresh);

    }

    public String getUserUuid() {
        return uuid;
    }

    /**
     * Empties the shared list, restarts paging in the activity adapter and redraws, so the feed
     * reloads from the top.
     */
    private void refreshActivity() {
        newsItems.clear();
        aAdapter.restartAppending();
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevio.ulu_bm".equals(action)) {
                // followBTN is null until setupWidgets runs, so a broadcast that arrives while the
                // screen is still loading is ignored.
                if (followBTN != null) {
                    setFollowRelatedButtons();
                }
            }
        }
    };
    private Handler handler = new Handler();
    private void refreshActivityWithDelay() {
        // Queues delayedRefresh on the main thread to run after 1000 ms. onPause removes it if it
        // is still pending.
        handler.postDelayed(delayedRefresh, 1000 );
    }
    /**
     * Does the same steps as refreshActivity, posted through handler so that onPause can cancel
     * it.
     */
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            newsItems.clear();
            aAdapter.restartAppending();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onReportUserDialogClick(DialogFragment dialog) {
        // Uses the loaded user's username. The report menu exists only after setupWidgets, so user
        // is already set here.
        ReportActivity.getLauncher().setUserName(user.getUserName()).setReportType("user_report").launch(this);
    }

    private void setupWidgets() {
        if (uuid.equals(PassportUser.getLoggedInUserUuid())) {
            userSameAsLoggedIn = true;
        }

        // Logs a different analytics event for viewing one's own profile than for viewing someone
        // else's.
        if (userSameAsLoggedIn)
            MyMixPanel.newEvent("View Own User Profile").setLocation("User Profile")
                    .addUserToProps(user).queue(this);
        else
            MyMixPanel.newEvent("View User Profile").setLocation("User Profile")
                    .addUserToProps(user).queue(this);

        final HeaderBarView hb = (HeaderBarView) findViewById(R.id.headerBar);
        hb.setTitle(getString(R.string.profile_title));
        // Screens opened with the pullout flag get the menu button, and all others get a back
        // button.
        if (displayPullout) {
            View hamburgerButton = HeaderBarView.makePulloutMenuButton(this);
            hb.addViewToLeft(hamburgerButton);
        } else {
            View backButton = hb.makeBackButton(this);
            hb.addViewToLeft(backButton);
        }

        // The overflow button, which opens the report dialog, appears only on other people's
        // profiles.
        if (!userSameAsLoggedIn){
            View overflowButton = HeaderBarView.makeMenuButton(this, null, 0);
            overflowButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment dialog = new ReportUserDialogFragment();
                            dialog.show(getFragmentManager(), "ReportUserDialogFragment");
                        }
                    }
            );
            hb.addViewToRight(overflowButton);
        }

        // Inflated with no parent and added further down as the list header, so it scrolls
        // together with the feed.
        View header = getLayoutInflater().inflate(R.layout.activity_user_profile, null);

        fullnameTV = (TextView) header.findViewById(R.id.full_nameTV);

        usernameTV = (TextView) header.findViewById(R.id.user_nameTV);

        userLevelTV = (TextView) header.findViewById(R.id.userLevelTV);

        userImage = (RoundedImageView)header.findViewById(R.id.profilePicIV);
        bioTV = (TextView) header.findViewById(R.id.bioTV);
        // This listener runs on every layout pass until the bio reaches four lines. At that point
        // it shows the More button and removes itself.
        bioTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // An offset past the end of the text maps to the last laid-out line, so a result
                // of 3 or more means at least four lines. For example, a bio laid out on five
                // lines gives 4, and More appears.
                if (bioTV.getLayout().getLineForOffset(5000) >= 3) {
                    moreBtn.setVisibility(View.VISIBLE);
                    bioTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            }
        });

        podsBTN = (ProfileCountButton)header.findViewById(R.id.podsBTN);
        podsBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String listIdString;
                String apiBase;
                // For uuid "u1" and a different logged-in user, this builds list id "pods_u1" with
                // "/vaults/explore" and passes the user uuid. One's own profile uses "mine_tab"
                // with "/vaults/mine" instead.
                Boolean myPods = uuid.equals(PassportUser.getLoggedInUserUuid());
                if (myPods) {
                    listIdString = "mine_tab";
                    apiBase = "/vaults/mine";
                } else {
                    listIdString = "pods_" + uuid;
                    apiBase = "/vaults/explore";
                }
                PodListView_node.ActivityLauncher launcher = PodListView_node.getLauncher(listIdString, apiBase);
                if (!myPods) {
                    launcher.setUserUuid(uuid);
                }

                launcher.setTitle(getString(R.string.pods_title)).launch(UserProfileActivity.this);
            }
        });

        usersFollowingUserBTN = (ProfileCountButton)header.findViewById(R.id.followersBTN);
        // The two user-list buttons get the same clicker and differ only in its boolean flag.
        usersFollowingUserBTN.setOnClickListener(new UserListClicker(this, uuid, false));

        userfollowedByUserBTN = (ProfileCountButton) header.findViewById(R.id.peopleFollowedBTN);
        userfollowedByUserBTN.setOnClickListener(new UserListClicker(this, uuid, true));

        podsfollowedByUserBTN = (ProfileCountButton)header.findViewById(R.id.podsFollowedBTN);
        podsfollowedByUserBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list id is built from the screen's uuid, and the API path from the loaded
                // user's uuid.
                String listIdString = "pfbup_" + uuid;
                PodListView_node.getLauncher(listIdString, "/users/" + user.getUserUUID() + "/followed_vaults")
                .setTitle(getString(R.string.pods_followed_title))
                .launch(UserProfileActivity.this);
            }
        });

        editProfileBTN = (Button)header.findViewById(R.id.editProfileBTN);
        editProfileBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                MyMixPanel.newEvent("View User Settings").setLocation("User Settings")
                            .queue(v.getContext());


                Intent launch = new Intent(UserProfileActivity.this, EditProfile.class);
                launch.putExtra("uuid", uuid);
                startActivity(launch);
            }
        });

        followBTN = (ToggleButton)header.findViewById(R.id.followBTN);
        followBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                // Checking the toggle follows the user at once and redraws the header. Unchecking
                // it only opens a confirmation dialog, and the dialog callbacks do the unfollow.
                if (tb.isChecked()) {
                    FollowUtils.followUser(user.getUserUUID(), tb.isChecked());
                    displayUserData();
                } else {
                    // Clearing the node and type marks this as an unfollow of the profile's user
                    // rather than of a pod.
                    nodeToUnfollow = null;
                    unfollowType = 0;
                    isActivityUnfollow = false;
                    showUnfollowDialog();
                }
            }
        });

        // Your own profile shows Edit instead of Follow; everyone else's shows Follow.
        if (PassportUser.getLoggedInUserUuid().equals(uuid)) {
            editProfileBTN.setVisibility(View.VISIBLE);
            followBTN.setVisibility(View.GONE);
        } else {
            editProfileBTN.setVisibility(View.GONE);
            followBTN.setVisibility(View.VISIBLE);
        }

        moreBtn = (TextView) header.findViewById(R.id.moreBtn);
        moreBtn.setVisibility(View.GONE);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            // State belongs to this listener instance, so the bio starts collapsed and each click
            // switches between expanded and collapsed.
            private boolean showingMore = false;

            public void onClick(View v) {
                if (showingMore == false) {
                    // Expanding allows up to 5000 lines. Collapsing returns to 3, the same line
                    // count the layout listener checks.
                    bioTV.setMaxLines(5000);
                    ((TextView)v).setText(R.string.less_btn_str);
                } else {
                    bioTV.setMaxLines(3);
                    ((TextView)v).setText(R.string.more_btn_str);
                }
                showingMore = !showingMore;
            }
        });

        // The list comes from simple_list_activity, which requestSuccess sets as the content view
        // before calling this method.
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.addHeaderView(header);

        lv.setFooterDividersEnabled(false);
        lv.setHeaderDividersEnabled(false);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // region adapter setup
        imageWorker = MyImageCache.makeImageFetcher();
        imageWorker.setImageFadeIn(false);

        // The mapper and the item adapter share newsItems. The paging adapter wraps the item
        // adapter and appends pages from the URI built from parseType and the user's uuid.
        EnhancedFeedDataMapper mapper = new EnhancedFeedDataMapper(this, newsItems);
        adapter = new ActivityFeedItemAdapter(mapper, newsItems);
        adapter.setController(this);
        aAdapter = new ActivityAdapter(this, adapter, newsItems, ActivityRequest.getApiUri(parseType, user.getUserUUID(), true));
        setListAdapter(aAdapter);
        // endregion
    }

    /**
     * Needs setupWidgets to have run, since every view it writes to is bound there. It is called
     * on each store success and after a follow or unfollow.
     */
    private void displayUserData() {
        fullnameTV.setText(user.getDisplayName());
        userName = user.getDisplayName();
        // The toggle is reset from FollowUtils, which also corrects a toggle the user just
        // changed.
        followBTN.setChecked(FollowUtils.amFollowingUser(uuid));
        // A username such as "ana" shows as "@ana"; a null or empty username hides the field.
        if (user.getUserName() != null && user.getUserName().length() != 0) {
            usernameTV.setVisibility(View.VISIBLE);
            String formatedUsername = "@" + user.getUserName();
            usernameTV.setText(formatedUsername);
        } else {
            usernameTV.setVisibility(View.GONE);
        }
        bioTV.setText(user.getBio());
        // A role line appears only for a user in a non-public community who has a non-empty
        // community level.
        if (user.getCommunity() != null && !user.getCommunity().isPublicIxdevio() &&
                user.getCommunityUserLevel() != null && !user.getCommunityUserLevel().isEmpty()) {
            userLevelTV.setVisibility(View.VISIBLE);
            userLevelTV.setText(getRoleFromUserLevel(user.getCommunityUserLevel()));
        } else {
            userLevelTV.setVisibility(View.GONE);
        }
        podsBTN.setEnabled(true);
        // The count is passed both as the plural quantity and as the format argument, so a count
        // of 1 picks the singular text.
        podsBTN.setText("", user.getNumberOfPods(),
                getResources().getQuantityString(R.plurals.pods,
                        user.getNumberOfPods(), user.getNumberOfPods()));
        usersFollowingUserBTN.setEnabled(true);
        usersFollowingUserBTN.setText("", user.getUsersFollowingUser(),
                getResources().getQuantityString(R.plurals.UsersFollowingUser,
                        user.getUsersFollowingUser(), user.getUsersFollowingUser()));
        userfollowedByUserBTN.setEnabled(true);
        // Both "followed" counts add the followed string after the plural text, separated by a
        // space.
        userfollowedByUserBTN.setText("", user.getUsersFollowedByUser(),
                getResources().getQuantityString(R.plurals.UsersFollowedByUser,
                        user.getUsersFollowedByUser(), user.getUsersFollowedByUser()) + " " +
                        this.getResources().getString(R.string.followed));

        int wrkPodsFollowed = user.getLayoutsFollowedByUser();
        podsfollowedByUserBTN.setEnabled(true);
        podsfollowedByUserBTN.setText("", wrkPodsFollowed,
                getResources().getQuantityString(R.plurals.PodsFollowedByUser,
                        wrkPodsFollowed, wrkPodsFollowed) + " " +
                        this.getResources().getString(R.string.followed));
        if (!user.getPicURL().equals(String.format(""))) {
            imageWorker.loadImage(PassportServer.addServerIfNeeded(user.getPicURL()), userImage);
        }

    }

    /**
     * Logged-out viewers see the follow text, and your own profile hides Follow and shows Edit.
     * Otherwise the state comes from the cached list keyed "ufbup_" plus the logged-in uuid. When
     * that list is missing, only the text is set and the button state is left as it was.
     */
    private void setFollowRelatedButtons() {
        PassportServer server = new PassportServer(this);
        if (!server.isLoggedIn()) {
            followBTN.setText(R.string.followBtnText);
        } else {
            if (uuid.equals(PassportUser.getLoggedInUserUuid())) {
                followBTN.setVisibility(View.GONE);
                editProfileBTN.setVisibility(View.VISIBLE);
            } else {
                List<String> usersImFollowing = UuidListList.getInstance().getList("ufbup_" + PassportUser.getLoggedInUserUuid());
                if (usersImFollowing != null) {
                    followBTN.setEnabled(true);
                    if (usersImFollowing.contains(uuid)) {
                        followBTN.setChecked(true);
                        followBTN.setText(R.string.followingBtnText);
                    } else {
                        followBTN.setText(R.string.followBtnText);
                    }
                } else {
                    followBTN.setText(R.string.followBtnText);
                }
            }

        }
    }

    /**
     * Does nothing when the feed is empty. Otherwise it asks for items newer than the paging id of
     * the first item in the list.
     */
    private void getLatestNews() {
        int offset;

        if (newsItems.size() > 0) {
            List<News> wrkNewsItems = new ArrayList<News>();
            // Index 0 holds the newest item, because new items are always inserted at the front.
            offset = newsItems.get(0).getPagingId();

            // A response [A, B, C] is inserted at index 0 as C, then B, then A, so the list reads
            // A, B, C followed by the old items. Null entries and items already in the list are
            // skipped.
            ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(ActivityRequest.getApiUri(parseType, user.getUserUUID(), true), new Response.Listener<News[]>() {
                @Override
                public void onResponse(News[] wrkNewsItems) {
                    // prepend newest items while keeping their order
                    for (int i = wrkNewsItems.length - 1; i >=0; i--) {
                        if (wrkNewsItems[i] != null && !News.containsPagingId(newsItems, wrkNewsItems[i].getPagingId())) {
                            newsItems.add(0, wrkNewsItems[i]);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }).setOffset(offset).setDirection("NEWER_THAN");
            // Adds the request to the shared Volley queue; the response listener above prepends
            // the results.
            VolleyBall.getInstance().getQueue().add(builder.Build());
        }

    }

    @Override
    public void rOnPodNodeClick(Node node) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        // A pod tap opens the viewer on that one scid, starting at index 0.
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);
        launcher.launch(this);
    }

    @Override
    public void rOnPodNodeFollow(Node node, boolean doFollow) {
        // Following happens at once; unfollowing first records the pod and then asks for
        // confirmation.
        if (doFollow) {
            FollowUtils.followPod(node, doFollow);
        } else {
            nodeToUnfollow = node;
            unfollowType = UnfollowDialogFragment.POD_TYPE;
            isActivityUnfollow = true;
            showUnfollowDialog();
        }
    }

    @Override
    public void rOnFolderNodeClick(Node node) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);
        launcher.launch(this);
    }

    @Override
    public void rOnLeafNodeClick(Node[] nodes, int startIndex) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        // Every node's scid is added in order, and startIndex chooses which one the viewer opens
        // on.
        for (int i=0; i<nodes.length; i++) {
            String scid = nodes[i].getScid();
            launcher.addScid(scid);
        }
        launcher.setStartingIndex(startIndex);
        launcher.launch(this);

    }

    @Override
    public void rOnLeafNodeClick(List scids) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();

        // Nothing changes this index, so this overload always opens on the first scid.
        int desiredIndex = 0;
        for (int i = 0; i < scids.size(); i++) {
            String scid = (String) scids.get(i);
            launcher.addScid(scid);
        }
        launcher.setStartingIndex(desiredIndex);
        launcher.launch(this);
    }

    @Override
    public void rOnNodeComment(Node node) {
        MyMixPanel.newEvent("Comment Clicked").setLocation("header").addNodeToProps(node).queue(this);
        CommentActivity.getLauncher(node.getScid()).launch(this);

    }

    @Override
    public void rOnNodeShare(Node node) {
        // The sharer is constructed with the node's scid and this activity; the result is not
        // kept.
        new NodeSharer(node.getScid(), this);
    }
    @Override
    public void rOnNodeEdit(Node node) {
        // Logs a "View Node Settings" analytics event before opening the edit screen for the
        // node's scid.
        MyMixPanel.newEvent("View Node Settings").setLocation("Activity Feed")
                .addNodeToProps(node).queue(this);
        EditNodeActivity.getLauncherForEdit(node.getScid()).launch(this);
    }
    @Override
    public void rOnNodeDelete(Node node) {
        nodeToDelete = node;
        int prompt = 0;
        // Folders get their own delete prompt, and every other node type gets the generic item
        // prompt.
        switch (node.getType()){
            case Node.FOLDER_TYPE:
                prompt = R.string.delete_folder_prompt;
                break;
            default:
                prompt = R.string.delete_item_prompt;
                break;
        }

        // the node's scid is passed as the dialog tag
        DeleteConfirmationDialogFragment frag = DeleteConfirmationDialogFragment.newInstance(prompt);
        frag.show(getFragmentManager(), node.getScid());
    }

    @Override
    public void DeleteConfirmed(final DialogFragment dialog){
        MyMixPanel.newEvent("Delete Node").setLocation("User Profile")
                .addNodeToProps(nodeToDelete).queue(dialog.getActivity());

        // The spinner is tagged "deleting" so that both the success and error listeners can find
        // and dismiss it.
        ProgressSpinnerDialogFragment frag = ProgressSpinnerDialogFragment.newInstance(R.string.deleting, false);
        frag.show(getFragmentManager(), "deleting");
        // The dialog's tag is the scid set in rOnNodeDelete, and it is captured here for the
        // request and the callbacks.
        final String dialogsScid = dialog.getTag();


        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getNodeDeleterBuilder(dialogsScid).
                setResponceListner(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the node is removed from NodeStore, the feed is redrawn and
                        // the spinner is closed.
                        NodeStore.getInstance().removeNode_old(dialogsScid);
                        adapter.notifyDataSetChanged();

                        ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("deleting");
                        if (frag != null) {
                            frag.dismiss();
                        }
                    }
                }).
                setErrorListner(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the spinner is closed and a network error alert is shown.
                        ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("deleting");
                        if (frag != null) {
                            frag.dismiss();
                        }
                        AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.save_error, R.string.network_error_title);
                        alert.show(getFragmentManager(), "error tag");
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    @Override
    public void DeleteCanceled(final  DialogFragment dialog) {
            //nothing really
    }


    @Override
    public void rOnUserClick(UserInfo user) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // Opens another copy of this activity for the tapped user, passing the uuid extra that
        // onCreate reads.
        launch.setClass(PassportApplication.getContext(), UserProfileActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("uuid", user.getUserUUID());
        startActivity(launch);
    }

    @Override
    public void rOnUserFollow(UserInfo user, boolean doFollow) {
        // Hands following or unfollowing of a feed user to FollowClicker as a person type, with no
        // node.
        FollowClicker followClicker = new FollowClicker(this, user, null, FollowAPI.FOLLOW_TYPE.person_type);
        followClicker.onClick(doFollow);
    }

    // region UserStoreListener
    private class UserStoreListener implements Store.StoreListener<User> {

        @Override
        public void requestSuccess(User item) {
            // The user is stored before either branch, so setupWidgets and displayUserData both
            // read the new value.
            user = item;
            // No header views yet means this is the first success, so the list layout and widgets
            // are built now.
            if (fullnameTV == null) {
                setContentView(R.layout.simple_list_activity);
                setupWidgets();
            } else {
                // On later successes a background thread waits 500 ms and then fetches newer feed
                // items on the UI thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(500);
                            runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              getLatestNews();
                                          }
                                      }
                            );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                thread.start();

            }
            // Runs after both branches, so every success refreshes the header.
            displayUserData();

        }

        @Override
        public void requestFailed(int errorCode) {
            // A failed first load would leave the progress layout up, so the error dialog closes
            // the screen. A listener dropped by onStop no longer acts.
            if (fullnameTV == null && listener == this) {
                NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
                // The dialog finishes the activity when closed.
                frag.setFinishesActvity(true);
                frag.show(getFragmentManager(), "");
            }
        }
    }
    // endregion

    public void showUnfollowDialog() {

        // The user unfollow leaves the name empty; a pod unfollow shows the pod's title.
        String name = "";
        if (nodeToUnfollow != null){
            name = nodeToUnfollow.getTitle();
        }
        DialogFragment unfollowFragment = UnfollowDialogFragment.newInstance(unfollowType, name);
        // The dialog cannot be cancelled, so the user must choose, and each of the four choice
        // callbacks unlocks rotation.
        unfollowFragment.setCancelable(false);
        unfollowFragment.show(getFragmentManager(), "UnfollowDialogFragment" );

        // The orientation is locked to the current rotation while the unfollow dialog is open. The
        // user and pod callbacks unlock it again.
        disableRotation();
    }

    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        // Unfollows the profile's user by uuid, then redraws the header, which sets the toggle
        // from the new follow state.
        FollowUtils.followUser(uuid, false);
        displayUserData();
        enableRotation();

    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        // Puts back the check mark the user removed before cancelling.
        followBTN.setChecked(true);
        enableRotation();
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Unfollows the pod recorded by rOnPodNodeFollow.
        FollowUtils.followPod(nodeToUnfollow, false);
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Cancelling a pod unfollow only unlocks rotation.
        enableRotation();
    }


    private void disableRotation() {
        // Locks the orientation to match the current rotation; for example ROTATION_90 maps to
        // landscape and ROTATION_180 to reverse portrait. Any other value leaves the orientation
        // unchanged.
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
            case Surface.ROTATION_90: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
            case Surface.ROTATION_180: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            break;
            case Surface.ROTATION_270: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            break;
            default:
            break;
        }
    }

    private void enableRotation() {
        // Unspecified lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private int getRoleFromUserLevel(String userLevel) {
        // Matching ignores case, so "moderator" gives role_teacher. Any level not listed gives
        // role_empty.
        int role = R.string.role_empty;
        if ("NORMAL".equalsIgnoreCase(userLevel)) {
            role = R.string.role_student;
        } else if ("MODERATOR".equalsIgnoreCase(userLevel)) {
                role = R.string.role_teacher;
            } else if ("SCHOOL_PARENT".equalsIgnoreCase(userLevel)) {
                role = R.string.role_parent;
            } else if ("ADMIN".equalsIgnoreCase(userLevel)) {
                role =  R.string.role_admin;
            }
        return role;
    }
}
