/*
 * Hosts the activity feed screen and the flow for posting new content from it. On a fresh start it
 * adds one ActivitiesFragment built from the intent's uuid and parse type. The post button opens a
 * type picker that calls back either rOnCreateNode with a field map or rOnMediaGetterCreated with
 * a MediaGetter. Both paths end in the destination selector launched with MOVE_REQUEST_CODE, and
 * onActivityResult then uploads the pending media nuggets or creates the node there. The pending
 * nodeMap and nuggets survive recreation through the saved instance state. The unfollow dialog
 * locks rotation until one of its four answer callbacks releases it.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.HeaderBarView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ActivitiesActivity extends FragmentBasedIxdevioActivity implements UnfollowDialogFragment.UnfollowDialogFragmentListener, ChooseNodeTypeDialogFragment.NodeTypePickerListener, ChooseMediaDialogListener {

    /**
     * Request code for the destination selector. Both the media path and the node path launch with
     * it, and onActivityResult uses it to recognise the chosen destination.
     */
    private static final int MOVE_REQUEST_CODE = 5000;
    public static boolean cardView = true;
    /**
     * Bundle keys for nodeMap and nuggets. onSaveInstanceState and onRestoreInstanceState must use
     * the same keys, or restored state comes back null.
     */
    private final String NODE_MAP_EXTRA = "folder_extra";
    private final String MEDIA_NUGGETS_EXTRA = "media_nuggets_extra";
    /**
     * Stays App unless the intent carries a "parse_type" extra. It is passed to the first
     * fragment.
     */
    private ActivityAdapter.ParsingFor parseType = ActivityAdapter.ParsingFor.App;
    /**
     * Read from the "uuid" extra and null when that extra is absent. It is passed to the first
     * fragment.
     */
    private String uuid = null;
    /**
     * Read by showUnfollowDialog, which calls getTitle on it, so it must be set before that method
     * runs. onPodPositiveClick unfollows this node.
     */
    private Node nodeToUnfollow = null;
    private int unfollowType;
    /**
     * Set only when the fragment is created on a fresh start. After recreation it stays null, and
     * onStart then skips comingOnScreen.
     */
    private ActivitiesFragment firstFragment = null;
    /**
     * Set by rOnMediaGetterCreated. While it is null, onActivityResult ignores the media request
     * codes.
     */
    private MediaGetter mediaGetter = null;
    /**
     * Media items waiting for a destination. They come from mediaGetter results, are cleared after
     * upload, and are cleared when a node is picked instead.
     */
    private List<MediaNugget> nuggets = null;

    /**
     * Copies of the last onActivityResult arguments, so onRequestPermissionsResult can replay that
     * result once the results permission is granted.
     */
    private int activityResultCode;
    private int activityResultRequestCode;
    private Intent activityResultIntent;

    /**
     * Registered in onStart and unregistered in onStop, so it only hears local broadcasts while
     * the activity is started. It acts only when the action and the "message" extra both match.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("upload-complete-event".equals(action)) {
                String message = intent.getStringExtra("message");
                if (message != null && message.equals("upload complete")) {
                    // TODO: scroll to top or reload
                }
            }
        }
    };
    /**
     * Field map of a node to create, set by rOnCreateNode. Its "type" entry picks the toast once a
     * destination comes back.
     */
    private Map<String, String> nodeMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyMixPanel.newEvent("View Activity Feed").setLocation("Activity Feed").queue(this);

        // Ensure the main logged-in user is preloaded
        FollowAPI fApi = new FollowAPI(BaseApplication.getContext());
        fApi.getUsersFollowedByUser(PassportUser.getLoggedInUserUuid(), null);


        // See if we have any data in the Extras of the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("parse_type")) {
                // Cast without a check; this only runs when the key is present, otherwise the App
                // default stays.
                parseType = (ActivityAdapter.ParsingFor) getIntent().getSerializableExtra("parse_type");
            }
            // getString gives null when there is no "uuid" extra.
            uuid = extras.getString("uuid");
            if (extras.containsKey("from_passport_menu")) {
                extras.getBoolean("from_passport_menu");
            }
        }

        // Setup the UI
        setContentView(R.layout.fragment_container);
        setTitle(R.string.activity);
        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
        View postButton = HeaderBarView.makePostButton(this, PassportUser.getLoggedInUserUuid(), 55);
        getHeaderBar().addViewToRight(postButton);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyMixPanel.newEvent("Add Node Clicked").setLocation("Activity Feed").queue(view.getContext());

                // executePendingTransactions makes the fragment manager run the show transaction
                // now instead of at a later pass.
                ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment.newInstance();
                frag.show(getSupportFragmentManager(), "choose type");
                getSupportFragmentManager().executePendingTransactions();
            }
        });

        // Create the first fragment
        if (savedInstanceState == null && findViewById(R.id.fragment_container) != null) {
            firstFragment = ActivitiesFragment.newInstance(uuid, parseType);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
        }

    }

    @Override
    protected void onStart() {
        // Registration is paired with the unregister in onStop, and comingOnScreen runs on every
        // start, not just the first.
        super.onStart();
        IntentFilter bmActions = new IntentFilter();
        bmActions.addAction("upload-complete-event");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, bmActions);
        if (firstFragment != null) {
            firstFragment.comingOnScreen();
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before super so the receiver is gone before the activity is fully stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        //Restore Previous State
        nodeMap = (Map<String, String>) savedInstanceState.getSerializable(NODE_MAP_EXTRA);
        // Unchecked casts; each value is null if it was saved as null.
        nuggets = (List<MediaNugget>) savedInstanceState.getSerializable(MEDIA_NUGGETS_EXTRA);
    }

    /**
     * The dialog cannot be cancelled, so one of the four answer callbacks always runs, and each of
     * them calls enableRotation to undo the lock taken here.
     */
    public void showUnfollowDialog() {
        DialogFragment dialog = UnfollowDialogFragment.newInstance(unfollowType, nodeToUnfollow.getTitle());
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");

        disableRotation();
    }

    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        // Don't do anything . . . yet

        // Enable rotation so user's can look at other things
        // (rotating too much doesn't mess with the follow anyway)
        enableRotation();
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        // Enable rotation so user's can look at other things while they decide if they
        // may want to do something crazy.
        enableRotation();
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        FollowUtils.followPod(nodeToUnfollow, false);

        // Enable rotation so user's can play with other things
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Enable rotation so user's can prepare for what's to come
        enableRotation();
    }

    // Stops from being able to rotate the screen
    private void disableRotation() {
        // Locks to the orientation the screen is in now. For example, ROTATION_90 maps to
        // LANDSCAPE and ROTATION_180 to REVERSE_PORTRAIT; any other value leaves the orientation
        // unchanged.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            default:
                break;
        }
    }

    // Allows for rotation
    private void enableRotation() {
        // UNSPECIFIED hands the orientation choice back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored before any checks so a permission grant can replay exactly this result.
        activityResultRequestCode = requestCode;
        activityResultCode = resultCode;
        activityResultIntent = data;

        // Results other than RESULT_OK are dropped, including a cancelled destination pick.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MOVE_REQUEST_CODE) {
                String destinationScid = data.getStringExtra("destination_scid");

                // Pending nuggets take priority over nodeMap. Clearing nuggets after sending keeps
                // a later result from uploading them a second time.
                if (nuggets != null && !nuggets.isEmpty()) {
                    UploadService.sendNuggets(nuggets, getActivity(), destinationScid);
                    Toast.makeText(getBaseContext(), R.string.upload_in_progress, Toast.LENGTH_LONG).show();
                    nuggets = null;
                } else if (nodeMap != null) {
                    String nodeType = nodeMap.get("type");
                    // The type is compared ignoring case, so "Feed" gives feed_added. Any
                    // unmatched type keeps the generic added text.
                    int toastText = R.string.added;

                    if (nodeType.equalsIgnoreCase("folder")) {
                        toastText = R.string.folder_added;
                    } else if (nodeType.equalsIgnoreCase("feed")) {
                        toastText = R.string.feed_added;
                    } else if (nodeType.equalsIgnoreCase("link")) {
                        toastText = R.string.link_added;
                    }

                    Node.create(destinationScid, nodeMap, null);
                    Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_LONG).show();
                }
            } else if ((requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID || requestCode == MediaGetter.CAPTURE_MEDIA_REQUEST_ID) && mediaGetter != null) {
                try {
                    // A non-empty list starts the destination selector, whose answer comes back
                    // here under MOVE_REQUEST_CODE and is sent with sendNuggets.
                    nuggets = mediaGetter.handleResults(this, requestCode, resultCode, data);
                    if (!nuggets.isEmpty()) {
                        DestinationSelectorActivity_Post.getLauncher()
                                .setIsTopLevel(true)
                                .setTitle(getResources().getString(R.string.choose_where_to_post))
                                .launch(getActivity(), MOVE_REQUEST_CODE);
                    }
                } catch (MediaGetter.IncompatableTypeException e) {
                    // An unsupported media type shows an alert instead of launching the
                    // destination selector.
                    AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_image_type, -1);
                    frag.show(getActivity().getFragmentManager(), "error");
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the state
        outState.putSerializable(NODE_MAP_EXTRA, (Serializable) nodeMap);
        // Cast to Serializable so the map and list fit the Bundle; both may be null.
        outState.putSerializable(MEDIA_NUGGETS_EXTRA, (Serializable) nuggets);
    }

    @Override
    public void onChooseMediaDialogClick(int which) {
        // Passes the dialog choice to mediaGetter, so it relies on rOnMediaGetterCreated having
        // run first.
        mediaGetter.handleMediaTypeDialog(getActivity(), which);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty or denied result does nothing, and so
        // does an unknown request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID:
                    // Retries the media step that had to wait for the permission.
                    mediaGetter.execute(this);
                    break;
                case MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID:
                    // Replays the stored result now that handling it is permitted.
                    onActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
                    break;
            }
        }
    }

    @Override
    public void rOnCreateNode(Map<String, String> map) {
        // Clearing nuggets makes the next destination result take the node branch in
        // onActivityResult.
        nodeMap = map;
        nuggets = null;
        DestinationSelectorActivity_Post.getLauncher()
                .setIsTopLevel(true)
                .setTitle(getResources().getString(R.string.choose_where_to_post))
                .launch(getActivity(), MOVE_REQUEST_CODE);
    }

    @Override
    public void rOnMediaGetterCreated(MediaGetter mediaGetter) {
        Log.d("MediaGetter", "Created");
        this.mediaGetter = mediaGetter;
        // execute may start a media activity whose results return under the choose or capture
        // request codes handled in onActivityResult.
        this.mediaGetter.execute(this);
    }
}
