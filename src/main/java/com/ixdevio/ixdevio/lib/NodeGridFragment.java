/*
 * Shows the children of one node, named by the scid in the fragment arguments, as a grid that can
 * be pulled to refresh. Data flows from NodeStore into the parent node first, then into
 * childrenNodes through a second many-node request, and displayData pushes it to the adapter.
 * Event bus subscriptions for deleted and finished-pending nodes, plus a local upload-complete
 * broadcast, edit childrenNodes in place while the fragment is started. The adapter reads
 * childrenNodes live, so every change must be followed by notifyDataSetChanged. Arguments are read
 * in onCreate, before onStart issues the first request.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.HeaderGridView;
import com.ixdevio.views.NodeGridItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the controller for each grid item view, as well as the callback target for the delete
 * confirmation, node type picker and media chooser dialogs.
 */
public class NodeGridFragment extends PodHomeScreenFragment
        implements NodeGridItemView.NodeListItemViewController,
        DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,
        ChooseNodeTypeDialogFragment.NodeTypePickerListener,
        ChooseMediaDialogListener {

    /**
     * Assigned in onCreateView; both store listeners call setRefreshing(false) on it, so their
     * callbacks assume the view has been created.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String SCID_EXTRA = "SCID_EXTRA";
    private static final String HAS_BANNER_EXTRA = "has_banner";
    private static final int REQUEST_EDIT_POD = 1025;

    private HeaderGridView grid;
    /**
     * The parent node whose children are shown; it stays null until the first NodeStoreListener
     * success, which is why the pending handler and the upload receiver test it.
     */
    private Node node = null;
    /**
     * Backing list for the adapter, kept in the order the parent's children were returned.
     */
    private List<Node> childrenNodes = new ArrayList<>();
    private NodeListAdapter adapter = new NodeListAdapter();
    private View footer;
    private ContainerBannerView header = null;
    /**
     * Holds the in-flight NodeStoreListener; each new request replaces it, and each callback
     * clears it on completion.
     */
    private NodeStoreListener listener = null;
    /**
     * Null until rOnMediaGetterCreated runs; the media dialog and permission callbacks dereference
     * it without a check.
     */
    private MediaGetter mediaGetter = null;

    private String scid;

    private boolean isPod = false;
    private View marginContainer;
    /**
     * When true, displayData shows the margin container instead of adding a banner header to the
     * grid.
     */
    boolean hasBanner;

    /**
     * These three fields keep the last activity result so onRequestPermissionsResult can replay it
     * once storage or camera permission is granted.
     */
    private int activityResultRequestCode;
    private int activityResultCode;
    private Intent activityResultIntent;

    /**
     * Values passed through the arguments Bundle are restored when the system recreates the
     * fragment, which onCreate depends on.
     */
    public static NodeGridFragment newInstance(String scid, boolean hasBanner) {
        NodeGridFragment fragment = new NodeGridFragment();
        Bundle args = new Bundle();
        args.putString(SCID_EXTRA, scid);
        args.putBoolean(HAS_BANNER_EXTRA, hasBanner);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An activity implementing this receives the parent node after every displayData call.
     */
    public interface FolderRefreshListener {
        void rOnFolderRefresh(Node folderNode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes each deleted scid from the grid, stopping at the first matching child per scid.
     * Breaking right after remove keeps the for-each iterator from being advanced over a modified
     * list. If the fragment's own scid appears, the outer loop ends there. For example, scids [a,
     * self, b] removes only a.
     */
    @Subscribe
    public void oelNodeDeleted (Node.oeNodeDeleted event) {
        boolean relevant = false;
        for (String orphan : event.scids) {
            if (orphan.equals(scid)) {
                break;
            }

            for (Node node : childrenNodes) {
                if (node.getScid().equals(orphan)) {
                    childrenNodes.remove(node);
                    relevant = true;
                    break;
                }
            }
        }

        if (relevant) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps a pending placeholder for its finished node at the same position. For example, a
     * pending child at index 2 that succeeds is replaced at index 2. A failed one is dropped with
     * a toast. A node that is not in the list is appended only if it succeeded and the loaded
     * parent lists it as a child.
     */
    @Subscribe
    public void oelNodePendingFinished (Node.oeNodePendingFinished event) {
        String pendingScid = event.getScid();
        int childIndex = -1;

        for (Node node : childrenNodes) {
            if (node.getScid().equals(pendingScid)) {
                // indexOf finds the first element equal to this node, which is normally the same
                // position the loop is currently visiting.
                childIndex = childrenNodes.indexOf(node);
                break;
            }
        }

        if (childIndex >= 0) {
            childrenNodes.remove(childIndex);

            if (event.isSuccess()) {
                childrenNodes.add(childIndex, event.getReplacementNode());
            }
            else {
                Toast.makeText(getActivity(), "There was an error making node, please try again later.", Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();
        }
        else if (event.isSuccess() && node != null
                && node.getChildren().contains(event.getReplacementNode().getScid())) {
            childrenNodes.add(event.getReplacementNode());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Processes a media pick. The arguments are stored first, so a later permission grant can call
     * this again with the same values. It returns true only when at least one nugget was handed to
     * UploadService and the parent reload was requested.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultRequestCode = requestCode;
        activityResultCode = resultCode;
        activityResultIntent = data;

        // Results other than OK are still stored above but never processed.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (mediaGetter != null) {
            try {
                List<MediaNugget> nuggets = mediaGetter.handleResults(getActivity(), requestCode , resultCode, data);
                if (!nuggets.isEmpty()) {
                    UploadService.sendNuggets(nuggets, getActivity(), scid);
                    listener = new NodeStoreListener();
                    // Reloads the parent so the grid reflects the content just sent for upload.
                    NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);

                    if (getActivity() instanceof PodHomeScreenActivity) {
                        ((PodHomeScreenActivity) getActivity()).rOnHackNodeCreate();
                    }

                    return true;
                }
            } catch (MediaGetter.IncompatableTypeException e) {
                // An incompatible media type shows an alert through the platform fragment manager
                // and reports the result as not handled.
                AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_image_type, -1);
                frag.show(getActivity().getFragmentManager(), "error");

                return false;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so instances need to come from newInstance.
        scid = getArguments().getString(SCID_EXTRA);
        hasBanner = getArguments().getBoolean(HAS_BANNER_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.node_grid_view, container, false);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);

        grid = (HeaderGridView) view.findViewById(R.id.node_grid);

        // Swipe uses refresh rather than request. The spinner is stopped in the success and
        // failure paths of both listeners.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        listener = new NodeStoreListener();
                        mSwipeRefreshLayout.setRefreshing(true);
                        NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1), listener);

                    }
                }
        );
        marginContainer = view.findViewById(R.id.margin_container);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh load on every start means returning to the screen always re-reads the parent
        // node.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);

        // Registration here is paired with the unregister calls in onStop, so bus events and
        // broadcasts are only handled between onStart and onStop.
        VolleyBall.getInstance().getBus().register(this);

        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("upload-complete-event");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, bmActions);
    }

    @Override
    public void onStop() {
        super.onStop();

        VolleyBall.getInstance().getBus().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        listener = null;
    }

    /**
     * Adapter over childrenNodes. getItemId returns 0 for every row, so ids do not identify items.
     */
    private class NodeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return childrenNodes.size();
        }

        @Override
        public Object getItem(int i) {
            return childrenNodes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses NodeGridItemView rows. New rows get this fragment as controller, and reused rows
         * are reset with recycle() before setNode binds the new child. The touch fade is applied
         * on every bind.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            NodeGridItemView rowView;
            if (convertView == null) {
                rowView = new NodeGridItemView(getActivity());
                rowView.setController(NodeGridFragment.this);
            }
            else {
                rowView = (NodeGridItemView) convertView;
                rowView.recycle();
            }
            ViewTouchFader.fadeViewOnTouch(rowView, 0.5f);

            rowView.setNode((Node) getItem(i));
            return rowView;
        }

        @Override
        public boolean isEmpty() {
            return childrenNodes.isEmpty();
        }
    }

    /**
     * Refreshes the adapter and picks the banner layout. Without a banner, a ContainerBannerView
     * is added once as a non-selectable header and rebound to the current node on each call.
     * setAdapter runs after the header is added, and the host activity is notified last.
     */
    private void displayData() {
        adapter.notifyDataSetChanged();

        if (hasBanner) {
            marginContainer.setVisibility(View.VISIBLE);
        }
        else {
            marginContainer.setVisibility(View.GONE);
            if (header == null) {
                header = new ContainerBannerView(getActivity());
                grid.addHeaderView(header, null, false);
            }

            if (header != null) {
                header.setNode(node);
            }
        }

        grid.setAdapter(adapter);

        if (getActivity() instanceof FolderRefreshListener) {
            ((FolderRefreshListener) getActivity()).rOnFolderRefresh(node);
        }
    }

    /**
     * Builds a clickable add view from the given layout. A click does nothing without a network
     * connection. Otherwise it queues an analytics event and shows the node type picker.
     */
    private View addItemFooter(int layoutResource) {
        LayoutInflater vi = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addModuleView = vi.inflate(layoutResource, null, false);

        addModuleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PassportServer.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), "No network connection, please try again later.", Toast.LENGTH_SHORT).show();
                }
                else {
                    MyMixPanel.newEvent("Add Node Clicked")
                            .setLocation("Node list item")
                            .addNodeToProps(node)
                            .queue(v.getContext());
                    ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment.newInstance(NodeGridFragment.this);
                    frag.show(getActivity().getSupportFragmentManager(), "choose type");
                    // Forcing the pending transaction makes the dialog exist now, so getDialog()
                    // below is not null.
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    Dialog dialog = frag.getDialog();
                    // Clearing both flags lets the dialog window take focus and show the soft
                    // keyboard.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            }
        });
        return addModuleView;
    }

    /**
     * Callback for the parent node request. A parent with no children is displayed immediately.
     * Otherwise display waits for ManyNodeListener to fetch the children.
     */
    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node outNode) {
            node = outNode;
            // isPod is derived from the node type on every successful load.
            isPod = (node.getType() == Node.POD_TYPE);

            if (node.getChildren().isEmpty()) {
                childrenNodes.clear();
                displayData();

                mSwipeRefreshLayout.setRefreshing(false);
            }
            else {
                NodeStore.getInstance().requestManyNoCheck_hack(node.getChildren(), new ManyNodeListener());
            }

            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            // The error dialog is set to dismiss its caller, and the spinner is stopped so a
            // failed swipe does not keep spinning.
            frag.setDismissesCaller(true);
            frag.show(getActivity().getFragmentManager(), "error");

            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Replaces childrenNodes with the fetched nodes in their returned order, then displays them.
     */
    class ManyNodeListener implements NodeStore.StoreManyNodeListener {
        @Override
        public void requestSuccess(Node[] outNodes) {
            childrenNodes.clear();
            for (int i=0; i<outNodes.length; i++) {
                Node newNode = outNodes[i];
                childrenNodes.add(newNode);

                // Children that are incomplete and not pending get a low-priority refresh with a
                // null listener, so that refresh does not call back into this grid.
                if (!newNode.isComplete() && !newNode.getIsPending()) {
                    NodeStore.getInstance().refresh_lowPriority(newNode.getScid(), NodeStore.getGetter(newNode.getScid(), 1), null);
                }
            }
            displayData();

            mSwipeRefreshLayout.setRefreshing(false);

            listener = null;
        }

        @Override
        public void requestFailed() {
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getActivity().getFragmentManager(), "error");

            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onChooseMediaDialogClick(int which) {
        // Assumes rOnMediaGetterCreated has already set mediaGetter.
        mediaGetter.handleMediaTypeDialog(getActivity(), which);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. Denials and unknown request codes are ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID: {
                    mediaGetter.execute(this);
                    break;
                }
                case MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID: {
                    // Replays the activity result saved before the permission prompt.
                    handleOnActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * On an upload-complete broadcast whose message extra is "upload complete", re-fetches all
     * children through ManyNodeListener, provided the parent has been loaded.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("upload-complete-event".equals(action)) {
                String message = intent.getStringExtra("message");
                if (message != null && message.equals("upload complete") && node != null) {
                    NodeStore.getInstance().requestMany(node.getChildren(), new ManyNodeListener());
                }
            }
        }
    };

    @Override
    public void DeleteConfirmed(DialogFragment dialogFragment) {
        // The dialog's tag is passed to Node.delete as the identifier of the node to remove.
        Node.delete(dialogFragment.getTag());
    }

    @Override
    public void DeleteCanceled(DialogFragment dialogFragment) {

    }

    /**
     * Opens a tapped child. Folders and feeds each get their own activity. Any other type opens a
     * full-screen pager over all of the parent's children, starting at the tapped one.
     */
    @Override
    public void rOnItemClick(Node newNode) {
        // Selects how an item is opened; only mode 2 is in use
        int launchType = 2;

        switch (launchType) {
            case 1: {
                NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
                ArrayList<String> children = node.getChildren();
                int startingIndex = 0;
                for (int i = 0; i<children.size(); i++) {
                    String currentScid = children.get(i);
                    launcher.addScid(currentScid);

                    if (currentScid.equals(newNode.getScid())) {
                        startingIndex = i;
                    }
                }
                launcher.setStartingIndex(startingIndex);
                launcher.launch(getActivity());
                break;
            }
            case 2: {
                switch (newNode.getType()) {
                    case Node.FOLDER_TYPE: {
                        FolderNodeActivity.getLauncher(newNode.getScid()).setTitle(newNode.getTitle())
                                .launch(getActivity());
                        break;
                    }
                    case Node.FEED_TYPE: {
                        RssFeedNodeActivity.getLauncher(newNode.getScid()).setTitle(newNode.getTitle())
                                .launch(getActivity());
                        break;
                    }
                    default: {
                        FullScreenNodeViewPagerActivity.ActivityLauncher launcher = FullScreenNodeViewPagerActivity.getLauncher();
                        int startingIndex = 0;
                        // Every sibling scid is added in order, and the tapped one sets the start.
                        // For example, children [a, b, c] with c tapped start at index 2. If no
                        // scid matches, the pager starts at 0.
                        for (int i=0; i<node.getChildren().size(); i++) {
                            String currentScid = node.getChildren().get(i);
                            launcher.addScid(currentScid);

                            if (currentScid.equals(newNode.getScid())) {
                                startingIndex = i;
                            }
                        }
                        launcher.setStartingIndex(startingIndex);
                        launcher.launch(getActivity());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void rOnCreateNode(Map<String, String> params) {
        // The new node is created under this parent, then the parent is re-requested so the grid
        // picks up the change.
        Node.create(scid, params, null);

        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }

    @Override
    public void rOnMediaGetterCreated(MediaGetter mediaGetter) {
        Log.d("MediaGetter", "Created");
        // Kept so later media dialog clicks, permission grants and activity results reach the same
        // getter.
        this.mediaGetter = mediaGetter;
        this.mediaGetter.execute(this);
    }
}
