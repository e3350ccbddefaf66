/*
 * Shows one node, identified by the scid extra, in either a list or a grid fragment, and builds a
 * header bar of actions for it. Callers build the intent through ActivityLauncher, because
 * onCreate refuses to run without extras. onCreate picks the fragment from the view type extra and
 * registers on the event bus; each onStart requests the node from NodeStore, and each successful
 * load rebuilds the header bar from the node's permissions and state. A node deletion event that
 * names this scid closes the activity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

public class FolderNodeActivity extends FragmentBasedIxdevioActivity implements PodHomeScreenNodeListFragment.FolderRefreshListener {

    private final int REQUEST_EDIT_POD = 1025;
    /**
     * Intent extra keys shared by ActivityLauncher and onCreate.
     */
    private static final String SKID_EXTRA = "scid_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final String VIEW_TYPE_EXTRA = "view_type_extra";

    private String scid;
    private String title;
    /**
     * Holds either a PodHomeScreenNodeListFragment or a NodeGridFragment, depending on viewType;
     * any code that casts it must test viewType the same way onCreate does.
     */
    PodHomeScreenFragment nodeFrag = null;

    private View headerMenu;
    private View addButton = null;
    private View commentButton = null;
    private View likeButton = null;
    private View shareButton = null;
    private View hiddenIcon = null;

    /**
     * Null until the first store response; setupHeaderBar and its click handlers read it.
     */
    private Node node = null;

    /**
     * A value of 0 selects the list fragment, and any other value selects the grid fragment.
     */
    private int viewType = 0;

    /**
     * Limits the View Node event to one per activity instance, even though every onStart reloads
     * the node.
     */
    private boolean sentLog = false;

    public FolderNodeActivity() {

    }

    /**
     * Builds the launching intent; title defaults to empty and viewType to 0, the list view, so
     * getLauncher(scid).setViewType(1).launch(activity) opens the grid instead.
     */
    public static class ActivityLauncher {

        private String title = "";
        private int viewType = 0;

        private final String scid;

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        public ActivityLauncher setTitle(String title) {
            this.title = title;
            return this;
        }

        public ActivityLauncher setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Intent getIntent() {
            // Built with the application context, so the intent needs no activity; only launch
            // needs one.
            Intent intent = new Intent(BaseApplication.getContext(), FolderNodeActivity.class);
            intent.putExtra(FolderNodeActivity.SKID_EXTRA, scid);
            intent.putExtra(FolderNodeActivity.TITLE_EXTRA, title);
            intent.putExtra(FolderNodeActivity.VIEW_TYPE_EXTRA, viewType);
            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }

    }

    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent without extras cannot carry the scid, so the activity refuses to start.
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }

        scid = getIntent().getStringExtra(SKID_EXTRA);
        title = getIntent().getStringExtra(TITLE_EXTRA);

        // Counted only on a first creation, so a rotation does not add a second view.
        if (savedInstanceState == null) {
            Node.addToViewCount(scid);
        }

        setContentView(R.layout.fragment_container);
        VolleyBall.getInstance().getBus().register(this);
        viewType = getIntent().getIntExtra(VIEW_TYPE_EXTRA, 0);
        if (viewType == 0) {
            // After recreation, the fragment manager already holds the fragment under "customtag",
            // so it is looked up rather than added a second time.
            if (savedInstanceState != null) {
                nodeFrag = (PodHomeScreenNodeListFragment) getSupportFragmentManager().findFragmentByTag("customtag");
            } else {
                nodeFrag = PodHomeScreenNodeListFragment.newInstance(getIntent().getExtras().getString(SKID_EXTRA), true);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, nodeFrag, "customtag").commit();
            }
        } else {
            if (savedInstanceState != null) {
                nodeFrag = (NodeGridFragment) getSupportFragmentManager().findFragmentByTag("customtag");
            } else {
                nodeFrag = NodeGridFragment.newInstance(getIntent().getExtras().getString(SKID_EXTRA), false);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, nodeFrag, "customtag").commit();
            }
        }
    }

    private NodeStoreListener listener = null;

    @Override
    public void onStart() {
        super.onStart();
        // A new listener on each start means the node, and with it the header bar, is reloaded
        // every time the activity becomes visible.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        listener = null;
    }

    @Override
    public void rOnFolderRefresh(Node folder) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to whichever fragment onCreate created; the cast follows the same
        // viewType test.
        if (viewType == 0) {
            if (((PodHomeScreenNodeListFragment) nodeFrag).handleOnActivityResult(requestCode, resultCode, data)) {
            }
        } else {
            if (((NodeGridFragment) nodeFrag).handleOnActivityResult(requestCode, resultCode, data)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the bus registration in onCreate, so deletion events still arrive while
        // the activity is stopped.
        VolleyBall.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event) {
        // The event can name several scids; the screen closes only when this node's scid is among
        // them.
        if (event.scids.contains(scid)) {
            finish();
        }
    }

    private class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node node) {
            FolderNodeActivity.this.node = node;

            if (!sentLog) {
                sentLog = true;
                MyMixPanel.newEvent("View Node")
                        .setLocation("Folder Node")
                        .addNodeToProps(FolderNodeActivity.this.node)
                        .queue(FolderNodeActivity.this);
            }

            setupHeaderBar();

        }

        @Override
        public void requestFailed(int errorCode) {

        }

    }

    /**
     * Setup header bar for the current node; called each time the node is loaded.
     */
    private void setupHeaderBar() {
        //header bar
        if (node.isCanEdit()) {
            // Editors get an edit button that opens EditNodeActivity; everyone else gets an info
            // button that opens NodeInfoActivity.
            headerMenu = HeaderBarView.makeEditButton(this, R.string.edit);
        } else {
            headerMenu = HeaderBarView.makeInfoButton(this);
        }
        ViewTouchFader.fadeViewOnTouch(headerMenu, .5f);
        headerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("View Node Settings")
                        .setLocation("folder view headerbar")
                        .addNodeToProps(node)
                        .queue(FolderNodeActivity.this);

                if (node.isCanEdit()) {
                    EditNodeActivity.getLauncherForEdit(scid).launch(FolderNodeActivity.this);
                } else {
                    NodeInfoActivity.getLauncher()
                            .setPodScid(scid)
                            .launch(FolderNodeActivity.this.getActivity());
                }
            }
        });
        // The right-side views are cleared first, so a reload replaces the buttons rather than
        // adding a second set.
        getHeaderBar().clearRightViews();
        getHeaderBar().addViewToRight(headerMenu);

        shareButton = HeaderBarView.makeShareButton(this.getActivity(), node.getScid());
        getHeaderBar().addViewToRight(shareButton);

        // This button shows the node's comment count and opens CommentActivity for the node.
        commentButton = HeaderBarView.makeCustomViewButton(this, R.layout.view_comment_button_hb_new, R.string.button_hint_post_comment, true);
        ViewTouchFader.fadeViewOnTouch(commentButton, 0.5f);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("Comment Clicked")
                        .setLocation("header")
                        .addNodeToProps(node)
                        .queue(v.getContext());

                CommentActivity.getLauncher(node.getScid()).launch(FolderNodeActivity.this);
            }
        });

        ((TextView) commentButton.findViewById(R.id.comment_count_text)).setText(Integer.toString(node.getCommentCount()));
        getHeaderBar().addViewToRight(commentButton);

        likeButton = HeaderBarView.makeCustomLikeButton(this, R.layout.view_like_button_hb_new, R.string.button_hint_like, true, node);
        getHeaderBar().addViewToRight(likeButton);

        // Converts 8 dp to pixels for the current screen density, for example 16 px at a density
        // of 2.
        int pxPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        hiddenIcon = HeaderBarView.makeImageButton(this, R.drawable.header_hidden);
        hiddenIcon.setPadding(pxPadding, 0, pxPadding, 0);

        // The hidden icon is shown only for a node that is not enabled.
        if (node.isEnabled()) {
            hiddenIcon.setVisibility(View.GONE);
        } else {
            hiddenIcon.setVisibility(View.VISIBLE);
        }

        getHeaderBar().addViewToRight(hiddenIcon);

        // For a node the user cannot add to, setup ends here, so every other header control is
        // still in place and only the add button is left out.
        if (!node.isCanAdd()) {
            return;
        }

        addButton = HeaderBarView.makeAddButton(this.getActivity(), R.string.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network connection, the add flow stops at a toast.
                if (!PassportServer.isNetworkAvailable()) {
                    Toast.makeText(FolderNodeActivity.this.getActivity(),
                            "No network connection, please try again later.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    MyMixPanel.newEvent("Add Node Clicked")
                            .setLocation("header")
                            .addNodeToProps(node)
                            .queue(v.getContext());

                    // The node-type dialog is given nodeFrag.
                    ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment.newInstance(nodeFrag);
                    frag.show(getSupportFragmentManager(),
                            "choose type");
                    //make sure the dialog exists before touching its window
                    getSupportFragmentManager().executePendingTransactions();
                    Dialog dialog = frag.getDialog();
                    // Clearing these window flags lets the dialog's window take focus and work
                    // with the soft keyboard.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            }
        }
        );
        getHeaderBar().addViewToRight(addButton);

    }
}
