/*
 * Runs the collections screen and the flow for posting new content into a chosen destination.
 * onCreate shows a progress layout, builds the post button, counts screen views for the add-pod
 * hint, requests the logged-in user and offers the app rater. onResume registers for
 * "com.ixdevio.collection_updated" and requests the collection; each broadcast calls setupView,
 * which swaps in the real layout the first time and feeds it the collections. Posting goes through
 * ChooseNodeTypeDialogFragment: its callbacks either store a node map or start a MediaGetter whose
 * results become nuggets. Either way the destination selector is then launched, and
 * onActivityResult uploads the nuggets or creates the node there. Pending nodeMap and nuggets
 * survive activity recreation through the saved state.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.PodGridItemView;
import com.ixdevio.views.IxdevioCollectionView;
import com.ixdevio.views.IxdevioCollectionsView;

import im.delight.apprater.AppRater;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CollectionsActivity extends FragmentBasedIxdevioActivity
        implements IxdevioCollectionsView.IxdevioCollectionsViewController,
                   IxdevioCollectionView.IxdevioCollectionViewController,
                   PodGridItemView.PodGridItemViewController,

                   ChooseNodeTypeDialogFragment.NodeTypePickerListener,
                   ChooseMediaDialogListener{

    /**
     * Request code for the destination selector. onActivityResult uses it to tell a destination
     * result apart from media results.
     */
    private static final int MOVE_REQUEST_CODE = 5000;

    /**
     * Bundle keys under which the pending node map and nuggets are saved and restored.
     */
    private final String NODE_MAP_EXTRA = "folder_extra";
    private final String MEDIA_NUGGETS_EXTRA = "media_nuggets_extra";
    /**
     * Built in onCreate and added to the header in setupView, after the full layout has replaced
     * the progress layout.
     */
    private View postButton;


    /**
     * The add-pod tooltip while it is on screen. It is removed on pause and when a pod is opened.
     */
    private ToolTipView hintView = null;
    private IxdevioCollectionsView collectionsView = null;
    private boolean showHint = false;


    /**
     * The getter from the latest media choice. Later activity results, media-type dialog clicks
     * and permission results are all routed to it.
     */
    private MediaGetter mediaGetter = null;
    private Map<String,String> nodeMap;
    /**
     * Copies of the last onActivityResult arguments, so that onRequestPermissionsResult can replay
     * that result once the needed permission is granted.
     */
    private int activityResultRequestCode;
    private int activityResultCode;
    private Intent activityResultIntent;
    /**
     * Pending content waiting for a destination. When both are set, onActivityResult checks the
     * nuggets first.
     */
    private List<MediaNugget> nuggets = null;

    /**
     * Filled in by UserStoreListener. While it is null, addPodClicked does nothing.
     */
    private User loggedInUser = null;
    private UserStoreListener userListener = null;

    public static ActivityLauncher getLauncher(){
        return new ActivityLauncher();
    }

    public static class ActivityLauncher{

        public ActivityLauncher(){

        }

        public Intent getIntent(){
            Intent intent = new Intent(BaseApplication.getContext(), CollectionsActivity.class);
            return intent;
        }
        public void launch(Activity launchingActivty){
            launchingActivty.startActivity(getIntent());
        }
    }

    /**
     * Sets the AppRater to wait 5 days and 10 launches before prompting, with texts from
     * resources. It is called from each onCreate.
     */
    public static void showAppRater(Context context) {
        AppRater appRater = new AppRater(context);
        appRater.setDaysBeforePrompt(5);
        appRater.setLaunchesBeforePrompt(10);
        appRater.setPhrases(context.getResources().getString(R.string.rate_this_app),
                            context.getResources().getString(R.string.rate_prompt),
                            context.getResources().getString(R.string.rate_now),
                            context.getResources().getString(R.string.rate_later),
                            context.getResources().getString(R.string.rate_never));
        appRater.setTargetUri("https://play.google.com/store/apps/details?id=com.example.app");
        appRater.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("Vaults");
        // A progress layout is shown until the first collection broadcast makes setupView set the
        // real layout.
        setContentView(R.layout.small_progress_bar);
        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));

        getHeaderBar().addViewToRight(HeaderBarView.makeImageButton(getActivity(), R.drawable.btn_post_hb));

        postButton = HeaderBarView.makePostButton(this, PassportUser.getLoggedInUserUuid(), 55);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyMixPanel.newEvent("Add Node Clicked")
                        .setLocation("Collections screen")
                        .queue(view.getContext());
                // The dialog is shown without a target fragment, so its onAttach falls back to
                // this activity, which implements NodeTypePickerListener.
                ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment.newInstance();
                frag.show(CollectionsActivity.this.getSupportFragmentManager(), "choose type");
                CollectionsActivity.this.getActivity().getFragmentManager().executePendingTransactions();
            }
        });

        // Counting only when savedInstanceState is null means recreation, for example rotation,
        // does not add a view. The hint is wanted once the count reaches 2 after the increment and
        // the hint has not been marked seen; so the first counted view shows no hint and the
        // second can.
        if(savedInstanceState == null){
            PersistedData pd = PersistedData.makePersistedData();
            pd.incrementCollectionViewCount().commit();
            if((pd.getCollectionViewCount() >= 2) && (!pd.getHintHasSeenAddPod())){
                showHint = true;
            }
        }

        userListener = new UserStoreListener();
        // Asks the user store for the logged-in user. The answer comes back through
        // UserStoreListener and sets loggedInUser.
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()) ,  userListener);

        showAppRater(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("com.ixdevio.collection_updated");
        // Registered from here until onPause. The requested collection arrives as a
        // "com.ixdevio.collection_updated" broadcast handled by messageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, bmActions);
        IxdevioCollectionsStore.getInstance().requestCollection("putithere");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores pending content, so a destination result arriving after recreation still has a
        // node map or nuggets to act on.
        nodeMap = (Map<String, String>) savedInstanceState.getSerializable(NODE_MAP_EXTRA);
        nuggets =  (List<MediaNugget>) savedInstanceState.getSerializable(MEDIA_NUGGETS_EXTRA);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        }
    };

    @Override
    public void onRestart() {

        super.onRestart();

        // Applies the same view counting as onCreate when the activity comes back from being
        // stopped. The showHint flag is consumed by the next setupView.
        PersistedData pd = PersistedData.makePersistedData();
        pd.incrementCollectionViewCount().commit();
        if((pd.getCollectionViewCount() >= 2) && (!pd.getHintHasSeenAddPod())){
            showHint = true;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts require the runtime map and list types to be Serializable; a
        // ClassCastException is thrown otherwise.
        outState.putSerializable(NODE_MAP_EXTRA, (Serializable) nodeMap);
        outState.putSerializable(MEDIA_NUGGETS_EXTRA, (Serializable) nuggets);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The tooltip is tied to the current layout, so it is dropped on pause and not shown again
        // until setupView decides.
        if(hintView != null){
            hintView.remove();
            hintView = null;
        }

        // Pairs with the registration in onResume, so broadcasts are only handled while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored before any checks, so that a replay from onRequestPermissionsResult sees the same
        // arguments.
        activityResultRequestCode = requestCode;
        activityResultCode = resultCode;
        activityResultIntent = data;
        // Cancelled or failed results are ignored entirely.
        if(resultCode == RESULT_OK){
            int toastText;
            if(requestCode == MOVE_REQUEST_CODE){
                String destinationScid = data.getStringExtra("destination_scid");
                // Create NUGGET
                if(nuggets != null && ! nuggets.isEmpty()){
                    UploadService.sendNuggets(nuggets, this.getActivity(), destinationScid);
                    toastText = R.string.upload_in_progress;
                    Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_LONG).show();
                    nuggets = null;
                }
                // Create Node
                else if(nodeMap != null){
                    // The toast depends on the node type. For example, a VIDEO map from a YouTube
                    // link matches none of the three names and shows the generic "added" text.
                    String nodeType = nodeMap.get("type");
                    toastText = R.string.added;
                    if(nodeType.equalsIgnoreCase("folder")) {
                        toastText = R.string.folder_added;
                    }
                    else if (nodeType.equalsIgnoreCase("feed")) {
                        toastText = R.string.feed_added;
                    }
                    else if(nodeType.equalsIgnoreCase("link")){
                        toastText = R.string.link_added;
                    }
                    // The node is created under the destination chosen in the selector.
                    Node.create(destinationScid, nodeMap, null);
                    Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_LONG).show();
                }
            }
            else if(requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID || requestCode == MediaGetter.CAPTURE_MEDIA_REQUEST_ID) {
                if(mediaGetter != null){
                    try {
                        // The getter turns the picked or captured media into nuggets. A non-empty
                        // list starts the same destination selection that node maps use.
                        nuggets = mediaGetter.handleResults(this, requestCode, resultCode, data);
                        if(!nuggets.isEmpty()){
                            // Show Folder Selector
                            DestinationSelectorActivity_Post.getLauncher()
                                    .setIsTopLevel(true)
                                    .setTitle(getResources().getString(R.string.choose_where_to_post))
                                    .launch(getActivity(), MOVE_REQUEST_CODE);
                        }
                    } catch (MediaGetter.IncompatableTypeException e) {
                        // Raised by the getter for media it cannot handle; the user gets an alert
                        // instead of a destination selector.
                        AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_image_type, RESULT_OK);
                        frag.show(this.getActivity().getFragmentManager(), "error");
                    }
                }
            }
        }
    }

    /**
     * Instance Methods
     */
    private boolean viewSet = false;

    /**
     * The first call replaces the progress layout and wires this activity in as controller for the
     * collection list, each collection and each grid item. Later calls only tell the view it was
     * refreshed. Every call then reloads the collections stored under the same token that onResume
     * requested.
     */
    private void setupView() {

        if(!viewSet) {

            setContentView(R.layout.activity_collections);

            getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));

            getHeaderBar().addViewToRight(postButton);

            collectionsView = (IxdevioCollectionsView) findViewById(R.id.cv_root);

            collectionsView.setController(this);
            collectionsView.setCollectionController(this);
            collectionsView.setGridViewController(this);

        } else{
            collectionsView.viewRefreshed();
        }

        IxdevioCollectionsStore collectionsStore = IxdevioCollectionsStore.getInstance();

        String token = "putithere";
        List<IxdevioCollection<?>> collections = (List<IxdevioCollection<?>>) collectionsStore.getWithToken(token);

        collectionsView.setCollections(collections);

        if (showHint) {
            View hintedView = this.collectionsView.getAddPodHintView();
            if (hintedView != null) {

                // Wait for layout so the hinted view has its size before showing the tooltip
                hintedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // layout has happened here.
                        hintedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        hintedView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posting to the view queue runs this after the current layout
                                // pass completes.
                                ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipframelayout);
                                ToolTip t = new ToolTip().withText("Create and publish your\nfirst pod, then make\nmore any time.").withColor(getResources().getColor(R.color.brand_color));
                                hintView = mToolTipFrameLayout.showToolTipForView(t, collectionsView.getAddPodHintView());
                                // Recording the hint as seen means the view counting no longer
                                // sets showHint on later views.
                                PersistedData.makePersistedData().putHintHasSeenAddPod(true).commit();
                            }
                        });
                    }
                });
            }
            // Cleared even when no hint view exists, so one request for the hint never outlives a
            // single setupView.
            showHint = false;
        }
        viewSet = true;


    }

    /**
     * Remote Request Methods
     */

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixdevio.collection_updated".equals(action)) {

                // A missing extra reads as -1, which is treated like any non-zero error state.
                int errorState = intent.getIntExtra("com.ixdevio.pod_request_error_state", -1);
                if (errorState == 0) {
                    setupView();
                }
                else {
                    // On error a network dialog is shown, and the view is still built from
                    // whatever the store holds.
                    DialogFragment newFragment = new NetworkErrorDialogFragment();
                    newFragment.show(getFragmentManager(), "networkError");
                    setupView();
                }
            } else if ("upload-complete-event".equals(action)) {
                String message = intent.getStringExtra("message");
                if ((message != null) && (message.equals("upload complete"))) {
                }
            }
        }
    };




    /**
     * Delegate Methods
     */

    @Override
    public void refeshView() {
        // Asks the store to refresh the same "putithere" collection that onResume requests.
        IxdevioCollectionsStore.getInstance().refreshCollection("putithere");

    }

    @Override
    public void titleClicked(IxdevioCollection<?> collection) {
        PodListActivityCollections.getLauncher(collection.getApiBase())
                .setTitle(collection.getName())
                .setIsMineType(collection.getSubType() == 0)
                .launch(this);
    }

    @Override
    public void iconClicked(Node node) {

        if(hintView != null){
            hintView.remove();
            hintView = null;
        }

        NodeLauncherActivity.ActivityLauncher l = NodeLauncherActivity.getLauncher();
        // Opens the node launcher with this single node, starting at index 0.
        l.addScid(node.getScid());
        l.setStartingIndex(0);
        l.launch(this);
    }

    @Override
    public void addPodClicked() {

        // Taps are ignored until the user request has succeeded. After a failed request,
        // loggedInUser stays null and the button keeps doing nothing.
        if(loggedInUser != null) {
            if (!loggedInUser.getVerified()) {
                DialogFragment newFragment = UnverifiedUserDialogFragment.newInstance(R.string.verify_text_one_mine);
                newFragment.show(this.getActivity().getFragmentManager(), "unverified2");
            } else {
                  EditNodeActivity
                          .getLauncherForNew()
                          .launch(this);
            }
        }
    }

    @Override
    public void podTitleClicked(Node node) {
        if(hintView != null){
            hintView.remove();
            hintView = null;
        }

        // Delegates to iconClicked, so opening a pod is the same from its title and its icon.
        iconClicked(node);
    }

    @Override
    public void authorNameClicked(Node node) {

        Intent intent = new Intent(this, UserProfileActivity.class);
        // The profile screen receives the author's uuid under the extra key "uuid".
        intent.putExtra("uuid", node.getUserUuid());
        startActivity(intent);

    }

    /**
     * Handles the logged-in user request. The listener field is cleared on success and on failure
     * alike, once the store has answered.
     */
    class UserStoreListener implements Store.StoreListener<User> {
        @Override
        public void requestSuccess(User item) {
            CollectionsActivity.this.loggedInUser = item;
            CollectionsActivity.this.userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            CollectionsActivity.this.userListener = null;
        }

    };


    @Override
    public void onChooseMediaDialogClick(int which) {
        // Expects rOnMediaGetterCreated to have set the getter before its media-type dialog can be
        // clicked.
        mediaGetter.handleMediaTypeDialog(this.getActivity(), which);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the first grant result is checked, and denials are ignored.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case(MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID):{
                    // The getter is run again now that the permission its media-type dialog needed
                    // has been granted.
                    mediaGetter.execute(this);
                    break;
                }
                case(MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID):{
                    // Replays the stored activity result, so media results blocked by a missing
                    // permission are handled once it is granted.
                    onActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
                    break;
                }
            }
        }
    }

    @Override
    public void rOnCreateNode(Map<String, String> map) {
        // Clearing nuggets makes the destination result create this node instead of uploading
        // earlier media, because onActivityResult checks nuggets first.
        nodeMap = map;
        nuggets = null;

        // Show Folder Selector
        DestinationSelectorActivity_Post.getLauncher()
                .setIsTopLevel(true)
                .setTitle(getResources().getString(R.string.choose_where_to_post))
                .launch(getActivity(), MOVE_REQUEST_CODE);
    }

    @Override
    public void rOnMediaGetterCreated(MediaGetter mg) {
        Log.d ("MediaGetter", "Created");
        // Kept in a field so later activity results, dialog clicks and permission results reach
        // the same getter.
        mediaGetter = mg;
        mediaGetter.execute(this);
    }

}
