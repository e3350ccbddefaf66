/*
 * Edits the settings of an existing node, or creates a new pod, in a single form. ActivityLauncher
 * builds the intent. onCreate reads its extras, restores any saved edits and binds the views. A
 * new pod gets a stripped-down form at once. An existing node is instead loaded asynchronously
 * together with the logged-in user, and setData fills the form only after both have arrived. The
 * saved* fields restored from the instance-state bundle take precedence over the node's own
 * values, so edits survive recreation. The header's accept button validates the title, then either
 * starts pod creation and waits for a local broadcast, or saves and finishes right away.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FileLauncher;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.model.Permission;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ByteSizeConverter;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ThumbPickerView;
import com.ixdevio.mediagetters.MediaGetter;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementing the three dialog listener interfaces lets the unfollow, delete-confirmation and
 * media-choice dialogs report back to this activity through the callbacks further down.
 */
public class EditNodeActivity extends ActivityBasedIxdevioActivity implements  UnfollowDialogFragment.UnfollowDialogFragmentListener,
        DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener, ChooseMediaDialogListener {

    /**
     * The saved* fields hold values restored from the instance-state bundle in onCreate, and null
     * means there was no saved state. They are boxed so that null stays distinct from false, which
     * lets setData and setupBannerPicker fall back to the node's values only when nothing was
     * saved.
     */
    private String savedThumbPath;
    private Boolean savedThumbRemoved;
    private String savedTitle;
    private String savedSummary;
    private String savedKeywords;
    private Boolean savedIsHidden;
    private Boolean savedIsPublic;
    private String savedAddMode;  //aka Folder Type
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so each pair must stay identical.
     */
    private static final String SAVED_THUMB_PATH_EXTRA = "saved_thumb_path_extra";
    private static final String SAVED_THUMB_REMOVED_EXTRA = "saved_thumb_removed_extra";
    private static final String SAVED_TITLE_EXTRA = "saved_title_extra";
    private static final String SAVED_SUMMARY_EXTRA = "saved_summary_extra";
    private static final String SAVED_KEYWORDS_EXTRA = "saved_keywords_extra";
    private static final String SAVED_IS_HIDDEN_EXTRA = "saved_is_hidden_extra";
    private static final String SAVED_IS_PUBLIC_EXTRA = "saved_is_public_extra";
    private static final String SAVED_ADD_MODE = "saved_add_mode";

    /**
     * These hold the arguments of the last onActivityResult call, so that
     * onRequestPermissionsResult can replay the same result once a permission is granted.
     */
    private int activityResultRequestCode;
    private int activityResultCode;
    private Intent activityResultIntent;
    /**
     * The last item picked in the media dialog, kept so it can be replayed after a permission
     * grant.
     */
    private int chooseMediaDialogWhich;

    /**
     * The adapter is never attached to an AdapterView. addPermissionViewsToLayout copies its rows
     * into listLayout by hand, and its notifyDataSetChanged override triggers that copy.
     */
    private ListAdapter adapter = null;
    private LinearLayout listLayout;

    /**
     * Each store listener is held only while its request is pending. Every callback clears its own
     * field, and onStop clears all three.
     */
    private NodeStoreListener listener = null;
    private Node node = null;

    /**
     * Stays empty for a new pod. Otherwise it is the node id read from the intent in onCreate, and
     * it is used for move, save and the follow lookup.
     */
    private String scid = "";

    /**
     * setData returns early until both this field and node are non-null.
     */
    private User loggedInUser = null;

    private UserStoreListener userListener = null;
    private NodeAuthorStoreListener nodeAuthorListener = null;
    /**
     * Fills row 0 of the permission list. Until the author request succeeds, that row is left
     * without a name or owner label.
     */
    private User nodeAuthor = null;

    private View actionButtons;
    private View inviteButton, shareLinkButton, shareFileButton, openInButton, moveToButton, followButton, deleteButton;
    private View bannerLayout;
    private ImageView bannerImage;
    private ThumbPickerView.BannerPicker bannerPicker;
    private TextView bannerImageHelperText;
    private TextView titleLabel;
    private EditText titleEditText;
    private TextView descriptionLabel;
    private EditText descriptionEditText;
    private TextView keywordsLabel;
    private EditText keywordsEditText;
    private View hiddenLayout;
    private Switch hiddenSwitch;
    private View footerLayout;
    private View topPadding;
    private View addedLayout, modifiedLayout, sourceLayout, itemLayout, filenameLayout, sizeLayout;
    private TextView addedUsername, addedDate, modifiedUsername, modifiedDate;
    private TextView sourceUrl, itemCount, filenameValue, sizeValue;
    private ImageView followButtonImage;
    private TextView followButtonText;
    /**
     * Working value of the access toggle. It is sent to the server only when accessLayout is
     * visible, and it is passed to InviteActivity as well.
     */
    private boolean isPublic;
    private ImageView accessLock;
    private ImageView accessAdd;
    private TextView accessPrivatePublic;
    private TextView accessPrivatePublicHelperText;
    private View accessLayout, accessBottomLayout;
    private View folderTypeWidget;
    private RadioGroup folderTypeRadioGroup;
    private RadioButton regularRadio, bbRadio, homeworkRadio;
    private View postingLayout, postingInfo;
    private Switch postingSwitch;
    /**
     * True only when the activity was launched through getLauncherForNew. It selects the creation
     * path in onCreate, in validation and in createSaveDictionary.
     */
    private boolean isNewPod;

    private static final String IS_NEW_EXTRA = "isnew_extra";
    private static final String SCID_EXTRA = "skid_extra";
    /**
     * onActivityResult matches on this request code to recognise the destination selector's
     * result.
     */
    private static final int MOVE_REQUEST_CODE = 5000;

    public static ActivityLauncher getLauncherForEdit(String scid) {
        return new ActivityLauncher(scid, false);
    }

    /**
     * The empty scid is never read: onCreate skips the scid extra whenever the isNew extra is
     * true.
     */
    public static ActivityLauncher getLauncherForNew() {
        return new ActivityLauncher("", true);
    }

    /**
     * An immutable pair of node id and mode. getIntent always writes both extras, which is what
     * keeps onCreate's extras check from failing.
     */
    public static class ActivityLauncher {
        private final String scid;
        private final boolean isNew;

        public ActivityLauncher(String scid, boolean isNew) {
            this.scid = scid;
            this.isNew = isNew;
        }

        /**
         * The intent is built with the application context, and launch then starts it from the
         * activity that is passed in.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), EditNodeActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(IS_NEW_EXTRA, isNew);
            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }
    }

    /**
     * Restores the saved bundle before initializeViews and the new-pod setup, because those steps
     * read savedTitle and the saved thumb fields. For an existing node it then fires the node and
     * user requests, whose callbacks later populate the form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // An intent with no extras did not come from ActivityLauncher, so the activity stops
        // immediately instead of running with an unknown mode.
        if (getIntent().getExtras() == null) {
            throw new IllegalArgumentException("Use the launcher luke");
        }
        this.isNewPod = getIntent().getBooleanExtra(IS_NEW_EXTRA, false);
        if (!isNewPod) {
            this.scid = getIntent().getStringExtra(SCID_EXTRA);
        }
        // Bundle.getBoolean returns false for a missing key. So after any recreation, the three
        // saved Boolean fields are non-null and override the node's own values.
        if (savedInstanceState != null) {
            savedThumbPath = savedInstanceState.getString(SAVED_THUMB_PATH_EXTRA);
            savedThumbRemoved = savedInstanceState.getBoolean(SAVED_THUMB_REMOVED_EXTRA);
            savedTitle = savedInstanceState.getString(SAVED_TITLE_EXTRA);
            savedSummary = savedInstanceState.getString(SAVED_SUMMARY_EXTRA);
            savedKeywords = savedInstanceState.getString(SAVED_KEYWORDS_EXTRA);
            savedIsHidden = savedInstanceState.getBoolean(SAVED_IS_HIDDEN_EXTRA);
            savedIsPublic = savedInstanceState.getBoolean(SAVED_IS_PUBLIC_EXTRA);
            savedAddMode = savedInstanceState.getString(SAVED_ADD_MODE);
        }
        setContentView(R.layout.activity_edit_node);
        initializeViews();
        // The new-pod path is synchronous and needs no network data. The edit path continues in
        // NodeStoreListener and UserStoreListener.
        if (isNewPod) {
            hideAndSetValuesOfAppropriateViewsForNewPod();
        } else {
            this.listener = new NodeStoreListener();
            // The Node arrives in NodeStoreListener.requestSuccess, or requestFailed shows an
            // error.
            NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
            this.userListener = new UserStoreListener();
            // The logged-in user is needed by setData, by the public/community helper text and by
            // the index that picks the radio button labels.
            UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);
        }
        // The header goes last. Its accept handler reads the fields only when it is clicked, so it
        // does not depend on the requests having finished.
        setupHeader();
    }

    /**
     * Registers the two local receivers. onPause unregisters both, so broadcasts reach this
     * activity only while it is resumed.
     */
    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter bmReceviers = new IntentFilter();
        bmReceviers.addAction("com.ixdevio.pod_saved");
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).
                registerReceiver(mMessageReceiver, bmReceviers);
        IntentFilter dlReceviers = new IntentFilter();
        dlReceviers.addAction("file_downloaded");
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).
                registerReceiver(fileDownloadListener, dlReceviers);
    }

    /**
     * adapter was created in onCreate, so it is non-null here. This notify rebuilds the permission
     * rows from the node's current permissions on each start.
     */
    @Override
    protected void onStart(){
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop(){
        super.onStop();
        listener = null;
        userListener = null;
        nodeAuthorListener = null;
    }

    /**
     * Takes a snapshot of the editable widgets and also copies the text values into the saved*
     * fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedThumbPath = bannerPicker.getThumbPath();
        outState.putString(SAVED_THUMB_PATH_EXTRA, savedThumbPath);
        outState.putBoolean(SAVED_THUMB_REMOVED_EXTRA, bannerPicker.thumbHasBeenDeleted());
        savedTitle = titleEditText.getText().toString();
        outState.putString(SAVED_TITLE_EXTRA, savedTitle);
        savedSummary = descriptionEditText.getText().toString();
        outState.putString(SAVED_SUMMARY_EXTRA, savedSummary);
        savedKeywords = keywordsEditText.getText().toString();
        outState.putString(SAVED_KEYWORDS_EXTRA, savedKeywords);
        // The switch state is saved even when the hidden layout is gone, but setData only reads it
        // back against a loaded node.
        outState.putBoolean(SAVED_IS_HIDDEN_EXTRA, hiddenSwitch.isChecked());
        outState.putBoolean(SAVED_IS_PUBLIC_EXTRA, isPublic);
        // If no radio button is checked this stores NORMAL, and setData then prefers it over
        // node.getAddMode() after recreation.
        outState.putString(SAVED_ADD_MODE, addModeRadioToServerString());
    }

    @Override
    protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).
                unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).
                unregisterReceiver(fileDownloadListener);
    }

    /**
     * The arguments are stored first, so a later permission grant can feed the same result back
     * through this method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultRequestCode = requestCode;
        activityResultCode = resultCode;
        activityResultIntent = data;

        // The banner picker is consulted only for RESULT_OK, because the && short-circuits. Only
        // results it reports as unhandled (false) reach the move branch.
        if(resultCode == Activity.RESULT_OK
                && !bannerPicker.handleResult(this, requestCode, resultCode, data)
                ) {
            if (requestCode == MOVE_REQUEST_CODE) {
                // The destination selector must return both the destination_scid and
                // destination_name extras.
                String destinationScid = data.getStringExtra("destination_scid");
                // The move is fired off, and the activity then finishes without waiting for a
                // result.
                Node.move(scid, destinationScid);
                String destinationName = data.getStringExtra("destination_name");
                Toast.makeText(this, getResources().getString(R.string.item_moved_to)+" "+destinationName, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Inflates every row fresh (convertView is null) and appends it. When getCount is 0, the
     * layout is simply emptied.
     */
    private void addPermissionViewsToLayout() {
        if (listLayout != null) {
            listLayout.removeAllViews();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View item = adapter.getView(i, null, listLayout);
                listLayout.addView(item);
            }
        }
    }

    /**
     * Must run after setContentView, since every lookup below depends on the inflated
     * activity_edit_node layout.
     */
    private void initializeViews() {
        listLayout = (LinearLayout) findViewById(R.id.permissions_list);
        adapter = new ListAdapter();
        // node is still null at this point, so getCount returns 0 and the list starts out empty.
        addPermissionViewsToLayout();

        actionButtons = findViewById(R.id.action_buttons);
        inviteButton = findViewById(R.id.invite_button_layout);
        shareLinkButton = findViewById(R.id.share_link_button_layout);
        shareFileButton = findViewById(R.id.share_file_button_layout);
        openInButton = findViewById(R.id.open_in_button_layout);
        moveToButton = findViewById(R.id.move_to_button_layout);
        followButton = findViewById(R.id.follow_button_layout);
        followButtonImage = (ImageView) findViewById(R.id.follow_image);
        followButtonText = (TextView) findViewById(R.id.follow_text);
        deleteButton = findViewById(R.id.delete_button_layout);
        // Each action button fades to half opacity while it is touched.
        ViewTouchFader.fadeViewOnTouch(inviteButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(shareLinkButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(shareFileButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(openInButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(moveToButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(followButton, 0.5F);
        ViewTouchFader.fadeViewOnTouch(deleteButton, 0.5F);
        moveToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector's result comes back through onActivityResult under
                // MOVE_REQUEST_CODE.
                DestinationSelectorActivity_Move.getLauncher(EditNodeActivity.this.scid)
                        .setIsTopLevel(true)
                        .launch(EditNodeActivity.this.getActivity(), MOVE_REQUEST_CODE);
            }
        });

        bannerLayout = findViewById(R.id.banner_layout);
        bannerImage = (ImageView) findViewById(R.id.banner);
        // The picker wraps bannerImage. Its state (the picked path and the deleted flag) is read
        // again in onSaveInstanceState and in the accept handler.
        bannerPicker = new ThumbPickerView.BannerPicker(bannerImage);
        bannerImageHelperText = (TextView) findViewById(R.id.helper_text);

        titleLabel = (TextView) findViewById(R.id.node_title_label);
        titleEditText = (EditText) findViewById(R.id.node_title);
        descriptionLabel = (TextView) findViewById(R.id.node_description_label);
        descriptionEditText = (EditText) findViewById(R.id.node_description);
        keywordsLabel = (TextView) findViewById(R.id.keywords_label);
        keywordsEditText = (EditText) findViewById(R.id.keywords);

        hiddenLayout = findViewById(R.id.hidden_layout);
        hiddenSwitch = (Switch) findViewById(R.id.hidden);

        postingLayout = findViewById(R.id.posting_layout);
        postingInfo = findViewById(R.id.posting_info);
        ViewTouchFader.fadeViewOnTouch(postingInfo, 0.5F);
        postingSwitch = (Switch) findViewById(R.id.posting);

        folderTypeWidget = findViewById(R.id.folder_type_widget);
        TextView folderTypeLabel = (TextView) folderTypeWidget.findViewById(R.id.folder_type_label);
        // The header string carries HTML markup, so it is parsed into spans before it is shown.
        folderTypeLabel.setText(Html.fromHtml(getString(R.string.add_mode_header)), TextView.BufferType.SPANNABLE);
        folderTypeRadioGroup = (RadioGroup) findViewById(R.id.folder_type_radiogroup);
        regularRadio = (RadioButton) findViewById(R.id.radioRegular);
        bbRadio = (RadioButton) findViewById(R.id.radioBulletinBoard);
        homeworkRadio = (RadioButton) findViewById(R.id.radioHomework);

        accessLayout = findViewById(R.id.access_layout);
        accessAdd = (ImageView) findViewById(R.id.access_add);
        ViewTouchFader.fadeViewOnTouch(accessAdd, 0.5F);
        accessBottomLayout = findViewById(R.id.access_bottom_layout);
        accessLock = (ImageView) findViewById(R.id.access_lock);
        accessPrivatePublic = (TextView) findViewById(R.id.access_private_public);
        accessPrivatePublicHelperText = (TextView) findViewById(R.id.access_people_listed);

        footerLayout = findViewById(R.id.footer_layout);
        topPadding = findViewById(R.id.top_padding);
        addedLayout = findViewById(R.id.added_layout);
        addedUsername = (TextView) findViewById(R.id.added_username);
        ViewTouchFader.fadeViewOnTouch(addedUsername, 0.5F);
        addedDate = (TextView) findViewById(R.id.added_date);
        modifiedLayout = findViewById(R.id.modified_layout);
        modifiedUsername = (TextView) findViewById(R.id.modified_username);
        ViewTouchFader.fadeViewOnTouch(modifiedUsername, 0.5F);
        modifiedDate = (TextView) findViewById(R.id.modified_date);
        sourceLayout = findViewById(R.id.source_layout);
        sourceUrl = (TextView) findViewById(R.id.source_url);
        ViewTouchFader.fadeViewOnTouch(sourceUrl, 0.5F);
        itemLayout = findViewById(R.id.items_layout);
        itemCount = (TextView) findViewById(R.id.item_count);
        filenameLayout = findViewById(R.id.filename_layout);
        filenameValue = (TextView) findViewById(R.id.filename_value);
        sizeLayout = findViewById(R.id.size_layout);
        sizeValue = (TextView) findViewById(R.id.size_value);
    }

    /**
     * For a new pod only the banner and the title stay visible. Every other section is hidden, so
     * createSaveDictionary only needs type and title.
     */
    private void hideAndSetValuesOfAppropriateViewsForNewPod() {
        setTitle(getString(R.string.create_pod_title));

        bannerImageHelperText.setText(R.string.edit_pod_icon);
        // node is null here, so setupBannerPicker takes its clickable branch and restores any
        // picked image path.
        setupBannerPicker();
        // Set after setupBannerPicker, so the picker treats the chosen image as a pod photo.
        bannerPicker.setPhotoType("pod_photo");

        // Restores a typed title after recreation; the other text fields are hidden in this mode.
        if (savedTitle != null) {
            titleEditText.setText(savedTitle);
        }
        titleEditText.setHint(R.string.hint_pod_name_2);
        titleEditText.requestFocus();

        actionButtons.setVisibility(View.GONE);
        descriptionLabel.setVisibility(View.GONE);
        descriptionEditText.setVisibility(View.GONE);
        keywordsLabel.setVisibility(View.GONE);
        keywordsEditText.setVisibility(View.GONE);
        hiddenLayout.setVisibility(View.GONE);
        postingLayout.setVisibility(View.GONE);
        folderTypeWidget.setVisibility(View.GONE);
        accessLayout.setVisibility(View.GONE);
        topPadding.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
    }

    /**
     * Runs once the node has loaded, starting from the XML defaults. Item count is always hidden
     * and move is always shown at first, then each type hides more. A type matching no case keeps
     * those defaults.
     */
    private void hideAppropriateViews() {
        //hide all appropriate views that would normally be visible
        itemLayout.setVisibility(View.GONE);
        postingLayout.setVisibility(View.GONE);
        moveToButton.setVisibility(View.VISIBLE);
        // node_photo is the default; only the pod case below switches it to pod_photo.
        bannerPicker.setPhotoType("node_photo");
        switch (node.getType()) {
            case Node.POD_TYPE:
                // The owner of a pod loses the follow button. For other users it stays, and
                // setData wires it up only in that case.
                if (node.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
                    followButton.setVisibility(View.GONE);
                }
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                hiddenLayout.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                moveToButton.setVisibility(View.GONE);
                bannerPicker.setPhotoType("pod_photo");
                break;
            case Node.FOLDER_TYPE:
                inviteButton.setVisibility(View.GONE);
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.PHOTO_TYPE:
                bannerImageHelperText.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.VIDEO_TYPE:
                inviteButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                // A video with NO_SUBTYPE keeps size and share-file and hides the source. Any
                // other subtype keeps the source and hides size and share-file, which matches the
                // open-in handler opening a link for those.
                if (node.getSubtype() == Node.NO_SUBTYPE){
                    sourceLayout.setVisibility(View.GONE);
                } else {
                    sizeLayout.setVisibility(View.GONE);
                    shareFileButton.setVisibility(View.GONE);
                }
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.AUDIO_TYPE:
                inviteButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                sourceUrl.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.PDF_TYPE:
                inviteButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.FILE_TYPE:
                inviteButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.FEED_TYPE:
                inviteButton.setVisibility(View.GONE);
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.LINK_TYPE:
                inviteButton.setVisibility(View.GONE);
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
            case Node.UNKNOWN_TYPE:
                inviteButton.setVisibility(View.GONE);
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                keywordsLabel.setVisibility(View.GONE);
                keywordsEditText.setVisibility(View.GONE);
                accessLayout.setVisibility(View.GONE);
                topPadding.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                break;
        }

        // These two checks run after the switch and override it for every type.
        if (!node.isCanEnable()) {
            hiddenLayout.setVisibility(View.GONE);
        }

        // Hiding the access section also drops is_public and is_hidden from the save dictionary,
        // because createSaveDictionary keys on visibility.
        if (!isLoggedUsersPod()) {
            accessLayout.setVisibility(View.GONE);
        }
    }

    private void setupHeader() {
        HeaderBarView hb = this.getHeaderBar();
        hb.addViewToLeft(HeaderBarView.makeCancelButton(this));

        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on every click but shown only when validation fails; its
                // message is filled in by the failing branch.
                AlertDialog ad = new AlertDialog.Builder(EditNodeActivity.this).create();
                ad.setCancelable(false); // This blocks the 'BACK' button
                ad.setTitle(EditNodeActivity.this.getResources().getString(R.string.error_more_creative));
                ad.setButton(EditNodeActivity.this.getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                boolean isBannedTitle = isBannedTitle();
                String enteredTitle = EditNodeActivity.this.titleEditText.getText().toString();
                // Length is checked before the banned names, so a two-character title such as ab
                // gets error_pod_name_1. The text is not trimmed, so three spaces pass this check.
                if(EditNodeActivity.this.isNewPod && enteredTitle.length() < 3){
                    ad.setMessage(EditNodeActivity.this.getResources().getString(R.string.error_pod_name_1));
                    ad.show();
                } else if (EditNodeActivity.this.isNewPod && isBannedTitle) {
                    ad.setMessage(EditNodeActivity.this.getResources().getString(R.string.error_pod_name_2));
                    ad.show();
                } else if(node != null && node.getType() == Node.POD_TYPE && enteredTitle.length() < 3) {
                    ad.setMessage(EditNodeActivity.this.getResources().getString(R.string.error_pod_name_1));
                    ad.show();
                } else if(node != null && node.getType() == Node.POD_TYPE && isBannedTitle) {
                    ad.setMessage(EditNodeActivity.this.getResources().getString(R.string.error_pod_name_2));
                    ad.show();
                } else if (isNewPod) {
                    MyMixPanel.newEvent("Create New Vault").setLocation("Node Settings").queue(v.getContext());
                    // Creation completes later. The spinner stays until mMessageReceiver gets
                    // "com.ixdevio.pod_saved", which either opens the new pod or dismisses the
                    // spinner by its tag and shows an error.
                    Node.create(null, createSaveDictionary(), bannerPicker.getBannerFile());
                    ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.saving_pod, false);
                    // This tag must match the findFragmentByTag lookup in mMessageReceiver, which
                    // dismisses the spinner on failure.
                    dialog.show(EditNodeActivity.this.getFragmentManager(), "create vault progress");
                } else {
                    MyMixPanel.newEvent("Save Node").setLocation("Node Settings").addNodeToProps(node).queue(v.getContext());
                    // Saving is fired off, and the activity finishes at once; no success or
                    // failure is waited for here.
                    Node.save(scid, bannerPicker.thumbHasBeenDeleted(), createSaveDictionary(), bannerPicker.getBannerFile());
                    EditNodeActivity.this.finish();
                }
            }

            // A case-insensitive exact match without trimming, so new vault is rejected but New
            // Vault with a leading space passes.
            private boolean isBannedTitle() {
                String enteredTitle = EditNodeActivity.this.titleEditText.getText().toString();
                return "New Vault".equalsIgnoreCase(enteredTitle)
                        || "NewVault".equalsIgnoreCase(enteredTitle)
                        || "My First Vault".equalsIgnoreCase(enteredTitle)
                        || "MyFirstVault".equalsIgnoreCase(enteredTitle);
            }
        });
        hb.addViewToRight(acceptButton);
    }

    /**
     * Keys follow the current view visibility, so only fields that hideAppropriateViews left
     * showing are sent. All values are strings, with booleans written as true or false.
     */
    private Map<String, String> createSaveDictionary() {
        Map<String, String> dictionary = new HashMap<String, String>();
        if (isNewPod) {
            // isNewPod is true here, so getTypeString returns POD without touching node, which is
            // null in this mode.
            dictionary.put("type", getTypeString());
            dictionary.put("title", titleEditText.getText().toString());
        } else {
            dictionary.put("title", titleEditText.getText().toString());
            dictionary.put("summary", descriptionEditText.getText().toString());
            if (keywordsEditText.getVisibility() == View.VISIBLE) {
                dictionary.put("keywords", keywordsEditText.getText().toString());
            }
            // The switch means hidden, so its value is inverted: a checked switch sends is_enabled
            // as false.
            if (hiddenLayout.getVisibility() == View.VISIBLE && hiddenSwitch.getVisibility() == View.VISIBLE) {
                dictionary.put("is_enabled", Boolean.toString(!hiddenSwitch.isChecked()));
            }
            if (accessLayout.getVisibility() == View.VISIBLE) {
                dictionary.put("is_public", Boolean.toString(isPublic));
                // is_hidden is always the inverse of is_public. For example, isPublic true sends
                // is_public true and is_hidden false.
                dictionary.put("is_hidden", Boolean.toString(isPublic ? false : true));
            }
            if (folderTypeWidget.getVisibility() == View.VISIBLE) {
                dictionary.put("add_mode", addModeRadioToServerString());
            }
        }
        return dictionary;
    }

    /**
     * @return one of "NORMAL", "ADD", or "SUBMIT"
     */
    private String addModeRadioToServerString() {
        int checkedID = folderTypeRadioGroup.getCheckedRadioButtonId();
        return checkedID == R.id.radioBulletinBoard ? "ADD"
                : (checkedID == R.id.radioHomework ? "SUBMIT" : "NORMAL");
        // Note: "NORMAL" is the default if no other radio button is checked.
    }

    /**
     * Maps the node type constant to its server type name. UNKNOWN_TYPE and any value matching no
     * case give an empty string. isNewPod is tested first because node is null for a new pod.
     */
    private String getTypeString() {
        String s = "";
        if (isNewPod) {
            s = "POD";
        } else {
            switch (node.getType()){
                case Node.POD_TYPE:
                    s = "POD";
                    break;
                case Node.FOLDER_TYPE:
                    s = "FOLDER";
                    break;
                case Node.PHOTO_TYPE:
                    s = "PHOTO";
                    break;
                case Node.VIDEO_TYPE:
                    s = "VIDEO";
                    break;
                case Node.AUDIO_TYPE:
                    s = "AUDIO";
                    break;
                case Node.PDF_TYPE:
                    s = "PDF";
                    break;
                case Node.FILE_TYPE:
                    s = "FILE";
                    break;
                case Node.FEED_TYPE:
                    s = "FEED";
                    break;
                case Node.LINK_TYPE:
                    s = "LINK";
                    break;
            }
        }
        return s;
    }

    /**
     * Opens the content URL with whatever app handles ACTION_VIEW for it.
     */
    private void openLink() {
        String url = node.getAbsoluteContentUrl();
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * openFile and shareFile differ only in the boolean passed to FileLauncher; everything else
     * comes from the node.
     */
    private void openFile() {
        String url = node.getAbsoluteContentUrl();
        FileLauncher launcher = new FileLauncher(this, url, false, node.getOriginalFilename(), node.getTitle());
        launcher.execute();
    }

    private void shareFile() {
        String url = node.getAbsoluteContentUrl();
        FileLauncher launcher = new FileLauncher(this, url, true, node.getOriginalFilename(), node.getTitle());
        launcher.execute();
    }

    private String formatDate(String dateString) {
        // The Z pattern accepts numeric offsets such as +0000. Locale.ENGLISH keeps the parse and
        // the month names independent of the device language, while the output still uses the
        // device's default time zone.
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        SimpleDateFormat finalDateFormatter = new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.ENGLISH);
        String formattedDate = null;
        // A string the pattern rejects leaves formattedDate null, and the TextView then shows
        // nothing.
        try{
            Date date = timeStampFormatter.parse(dateString);
            formattedDate = finalDateFormatter.format(date);
        }catch(ParseException e){
            // did not parse the given date so will return this as null
        }
        return formattedDate;
    }

    /**
     * Called from both paths. On the new-pod path node is null and the picker is made clickable
     * with no remote image. On the edit path the node's image is loaded unless saved state says it
     * was removed.
     */
    private void setupBannerPicker() {
        // Restores the removed flag first, so it is already set before any thumb URL is applied
        // below.
        if (savedThumbRemoved != null) {
            bannerPicker.setThumbHasBeenDeleted(savedThumbRemoved);
        }
        bannerPicker.displayRemoveOption(true);
        bannerPicker.cropToFillImageView(true);
        bannerPicker.setDefaultThumb(R.drawable.background_banner);
        // setNodeType receives the loaded node's type before the type-specific setup below.
        if (node != null) {
            bannerPicker.setNodeType(node.getType());
            if (node.getType() != Node.PHOTO_TYPE) {
                ViewTouchFader.fadeViewOnTouch(bannerLayout, 0.5F);
                bannerPicker.setHintTextView(bannerImageHelperText);
                bannerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerPicker.handleClick(v, EditNodeActivity.this);
                    }
                });
                // The request asks for an image as wide as the display and as tall as the
                // banner_height dimension.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = (int) getResources().getDimension(R.dimen.banner_height);
                String url = "";
                // A node with no image URL leaves url empty, and the picker is given an empty URL.
                if (!node.getAbsoluteImageUrl().isEmpty()) {
                    url = ImageUrlBuilder
                            .makeBuilder(node.getAbsoluteImageUrl())
                            .setImageFull(true)
                            .setImageSizePixels(width, height)
                            .build();
                }
                // The URL is applied when there is no saved state, or when the saved state says
                // the thumb was not removed. A thumb removed before recreation is therefore not
                // loaded again.
                if (savedThumbRemoved == null) {
                    bannerPicker.setThumbUrl(url);
                } else if (savedThumbRemoved == false) {
                    bannerPicker.setThumbUrl(url);
                }
                // Applied after the URL, so a locally picked image restored from the bundle takes
                // precedence over the server image.
                if (savedThumbPath != null) {
                    bannerPicker.setThumbPath(savedThumbPath);
                }
            } else { //photo nodes show their full content image and cannot be changed here
                // This branch sets no click listener, so the photo banner is not interactive.
                String url = ImageUrlBuilder
                        .makeBuilder(node.getAbsoluteContentUrl())
                        .setImageFull(true)
                        .build();
                bannerPicker.setThumbUrl(url);
            }
        } else {
            // New-pod path: there is no server image, so the picker starts from its default thumb
            // or from a restored local path.
            ViewTouchFader.fadeViewOnTouch(bannerLayout, 0.5F);
            bannerPicker.setHintTextView(bannerImageHelperText);
            bannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bannerPicker.handleClick(v, EditNodeActivity.this);
                }
            });
            if (savedThumbPath != null) {
                bannerPicker.setThumbPath(savedThumbPath);
            }
        }

    }

    /**
     * Throws only when the access is public and the user has not loaded, because the public text
     * depends on the user's community; the private texts need no user. Every caller catches the
     * exception and leaves the views as they were.
     */
    private void updatePublicPrivateHelperText() throws IllegalNullUser {
        if (isPublic) {
            if (loggedInUser == null) {
                throw new IllegalNullUser();
            }
            accessLock.setImageResource(R.drawable.settings_unlock);
            // A community with branding enabled gets the community wording; a null community or no
            // branding gets the plain public wording.
            if (loggedInUser != null && loggedInUser.getCommunity() != null && loggedInUser.getCommunity().getBrandingBoolean()) {
                accessPrivatePublicHelperText.setText(R.string.public_description_community_text);
                accessPrivatePublic.setText(R.string.community_text);
            } else {
                accessPrivatePublicHelperText.setText(R.string.public_description_text);
                accessPrivatePublic.setText(R.string.public_text);
            }
        } else {
            accessLock.setImageResource(R.drawable.settings_lock);
            accessPrivatePublic.setText(R.string.private_text);
            accessPrivatePublicHelperText.setText(R.string.private_description_text);
        }
    }

    /**
     * Both store callbacks call this method, and whichever of them arrives second does the real
     * work. hideAppropriateViews has already run by then, so the visibility checks below see the
     * per-type result.
     */
    private void setData() {
        if (loggedInUser == null || node == null) {
            return;
        }
        this.setTitle(getString(R.string.edit) + " " + getString(node.getDisplayText(true)));

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteActivity.getLauncher(node.getScid()).setIsPublic(isPublic).launch(EditNodeActivity.this);
            }
        });
        shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The constructed NodeSharer is not stored or used any further.
                NodeSharer nodeSharer = new NodeSharer(node.getScid(), EditNodeActivity.this);
            }
        });
        shareFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });
        openInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types are dispatched to either openFile or openLink. Pod and folder do nothing
                // (hideAppropriateViews hides this button for them), and UNKNOWN_TYPE has no case.
                switch (node.getType()) {
                    case Node.POD_TYPE:
                        // Do nothing
                        break;
                    case Node.FOLDER_TYPE:
                        // Do nothing
                        break;
                    case Node.PHOTO_TYPE:
                        openFile();
                        break;
                    case Node.VIDEO_TYPE:
                    if(node.getSubtype() == Node.NO_SUBTYPE){
                        openFile();
                    } else {
                        openLink();
                    }
                        break;
                    case Node.AUDIO_TYPE:
                        openFile();
                        break;
                    case Node.PDF_TYPE:
                        openFile();
                        break;
                    case Node.FILE_TYPE:
                        openFile();
                        break;
                    case Node.FEED_TYPE:
                        openLink();
                        break;
                    case Node.LINK_TYPE:
                        openLink();
                        break;
                }
            }
        });
        // The follow button is only visible for a pod not owned by the logged-in user, so the
        // wiring happens only in that case.
        if (node.getType() == Node.POD_TYPE && followButton.getVisibility() == View.VISIBLE) {
            FollowAPI api = new FollowAPI(this);
            // FollowAPI sets the button's initial image and text, and the click handler reads that
            // text back as the follow state.
            api.getUsersFollowingNonToggleLayout(scid, followButtonImage, followButtonText);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The literal text acts as the state. On Follow the user follows straight away
                    // and the icon is mirrored; any other text opens the unfollow confirmation,
                    // whose result arrives in onPodPositiveClick or onPodNegativeClick.
                    if (followButtonText.getText().equals("Follow")) {
                        FollowUtils.followPod(node, true);
                        flipImageView();
                        followButtonText.setText("Following");
                    } else {
                        showUnfollowDialog();
                    }
                }
            });
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirmationDialogFragment frag = DeleteConfirmationDialogFragment.newInstance(node);
                // The fragment tag is the node's scid, and DeleteConfirmed reads it back with
                // getTag to know what to delete.
                frag.show(EditNodeActivity.this.getFragmentManager(), node.getScid());
            }
        });
        // Runs here instead of in onCreate, because the picker's image depends on the loaded
        // node's type and URLs.
        setupBannerPicker();
        if (node.getType() == Node.POD_TYPE) {
            bannerImageHelperText.setText(R.string.edit_pod_icon);
        } else {
            bannerImageHelperText.setText(R.string.edit_cover_image);
        }
        // For title, summary and keywords a saved value wins. Otherwise a non-empty node value is
        // copied, and an empty one leaves the field untouched.
        if (savedTitle == null) {
            if (!node.getTitle().isEmpty()) {
                titleEditText.setText(node.getTitle());
            }
        }else {
            titleEditText.setText(savedTitle);
        }
        if (node.getType() == Node.POD_TYPE) {
            titleEditText.setHint(R.string.hint_pod_name_2);
        }
        if (savedSummary == null) {
            if (!node.getSummary().isEmpty()) {
                descriptionEditText.setText(node.getSummary());
            }
        }else {
            descriptionEditText.setText(savedSummary);
        }
        if (savedKeywords == null) {
            if (!node.getKeywords().isEmpty()) {
                keywordsEditText.setText(node.getKeywords());
            }
        }else {
            keywordsEditText.setText(savedKeywords);
        }
        // The switch means hidden, so it is checked when the node is not enabled.
        if (savedIsHidden == null) {
            hiddenSwitch.setChecked(node.isEnabled() ? false : true);
        }else {
            hiddenSwitch.setChecked(savedIsHidden);
        }
        int stringKey = 0;  //personal pod
        try {
            // The guard at the top makes loggedInUser non-null, so the computed index is used; 0
            // is only a fallback.
            stringKey = getRadioSetToUse();
        } catch (IllegalNullUser e) {
        }
        Resources res = getResources();
        // Each array is indexed by the value from getRadioSetToUse, and each entry is HTML, parsed
        // into spans.
        regularRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftRegular)[stringKey]), TextView.BufferType.SPANNABLE);
        bbRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftBB)[stringKey]), TextView.BufferType.SPANNABLE);
        homeworkRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftHomework)[stringKey]), TextView.BufferType.SPANNABLE);
        // The radio texts depend on the node and the logged in user, so they are set here
        // The addMode can be read from the savedInstance bundle or the node
        String addMode = savedAddMode != null
                ? savedAddMode
                : node.getAddMode();
        // An add mode that matches none of the three strings leaves every radio unchecked, so
        // addModeRadioToServerString would later send NORMAL.
        if ("NORMAL".equals(addMode)) {
            folderTypeRadioGroup.check(R.id.radioRegular);
        } else if ("ADD".equals(addMode)) {
            folderTypeRadioGroup.check(R.id.radioBulletinBoard);
        } else if ("SUBMIT".equals(addMode)) {
            folderTypeRadioGroup.check(R.id.radioHomework);
        }

        if (savedIsPublic == null) {
            isPublic = node.isPublic();
        }else {
            isPublic = savedIsPublic;
        }
        try {
            updatePublicPrivateHelperText();
        } catch (IllegalNullUser e) {
        }
        // Only the owner can toggle the access. Each tap flips isPublic and refreshes the texts;
        // the server learns the new value only when the accept button saves.
        if (isLoggedUsersPod()) {
            accessBottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPublic = !isPublic;
                    try {
                        updatePublicPrivateHelperText();
                    } catch (IllegalNullUser e) {
                    }
                }
            });
            accessAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteActivity.getLauncher(node.getScid()).setIsPublic(isPublic).launch(EditNodeActivity.this);
                }
            });
        } else {
            accessAdd.setVisibility(View.GONE);
        }

        // Each user name opens UserProfileActivity for the matching user uuid.
        addedUsername.setText(node.getCreatedByUserDisplayName());
        addedUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch = new Intent(EditNodeActivity.this, UserProfileActivity.class);
                launch.putExtra("uuid", node.getCreatedByUserUuid());
                startActivity(launch);
            }
        });
        addedDate.setText(formatDate(node.getCreated()));
        modifiedUsername.setText(node.getLastModifiedByUserDisplayName());
        modifiedUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch = new Intent(EditNodeActivity.this, UserProfileActivity.class);
                launch.putExtra("uuid", node.getlastModifiedByUserUuid());
                startActivity(launch);
            }
        });
        modifiedDate.setText(formatDate(node.getLastModified()));
        sourceUrl.setText(node.getAbsoluteContentUrl());
        sourceUrl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                String url = node.getAbsoluteContentUrl();
                Uri uri = Uri.parse(url);
                sourceUrl.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        // The filename row is hidden when the node has no original filename.
        if (node.getOriginalFilename().isEmpty()) {
            filenameLayout.setVisibility(View.GONE);
        } else {
            filenameValue.setText(node.getOriginalFilename());
        }
        // ByteSizeConverter turns the raw byte count into readable text.
        sizeValue.setText(ByteSizeConverter.getFilSizeString(node.getFileSize()));
    }

    /**
     * @return index in to the arrays of ftRegular, ftBB, and ftHomework
     * @throws IllegalNullUser if the logged in user has not been loaded
     */
    private int getRadioSetToUse() throws IllegalNullUser {
        int podVfolder = 0; //pod
        int publicVcom = 0; //personal
        if (node.getType() == Node.FOLDER_TYPE) {
            podVfolder = 2;
        }
        if(loggedInUser == null) {
            throw new IllegalNullUser();
        }else if (loggedInUser.getCommunity() != null && !loggedInUser.getCommunity().isPublicIxdevio()) {
            publicVcom = 1;
        }
        // Index layout: 0 personal pod, 1 community pod, 2 personal folder, 3 community folder. A
        // type 1 node for a user whose community has isPublicIxdevio() false gives 2 + 1 = 3, so
        // ftRegular, ftBB and ftHomework each need at least four entries. Every type other than 1
        // uses the pod texts.
        return podVfolder + publicVcom;
    }

    /**
     * The choice is stored before it is handled, so onRequestPermissionsResult can repeat it if
     * handling needs a permission first.
     */
    @Override
    public void onChooseMediaDialogClick(int which) {
        chooseMediaDialogWhich = which;
        bannerPicker.handleTypeClicked(this, chooseMediaDialogWhich);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. A denial, or an empty result from a cancelled
        // request, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID:
                    bannerPicker.handleTypeClicked(this, chooseMediaDialogWhich);
                    break;
                case MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID:
                    // Replays the stored result through onActivityResult, which offers it to the
                    // banner picker again.
                    onActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
                    break;
            }
        }
    }


    @Override
    public void DeleteConfirmed(DialogFragment dialog) {
        // The analytics event is queued with the dialog's activity as its context before deletion
        // starts.
        MyMixPanel.newEvent("Delete Node").setLocation("Node Settings").addNodeToProps(node).queue(dialog.getActivity());
        String dialogsScid = dialog.getTag();
        // The scid comes from the fragment tag set in the delete click handler.
        Node.delete(dialogsScid);
        finish();
    }

    @Override
    public void DeleteCanceled(DialogFragment dialog) {
        // do nothing
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///Listeners///
    private class ListAdapter extends BaseAdapter {
        /**
         * Every notify rebuilds listLayout from scratch, so the rows always match getCount and the
         * current permissions.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            addPermissionViewsToLayout();
        }

        /**
         * Non-zero only for a pod owned by the logged-in user. A null or empty permission list
         * still gives 1 for the host row, and three permissions give 3.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (node != null && isLoggedUsersPod()) {
                switch (node.getType()) {
                    case Node.POD_TYPE:
                        count = node.getPermissions() == null ? 1 : Math.max(node.getPermissions().size(), 1); //always show one for the host
                        break;
                }
            }
            return count;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are not selectable as adapter items; permission rows react through their own
            // click listener instead.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Object getItem(int i) {
            // getView reads node.getPermissions() directly and does not call this method.
            return node.getPermissions().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Row 0 shows the node's author, and row i from 1 up shows node.getPermissions().get(i).
         * Views are cached as tags keyed by their own ids.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                // addPermissionViewsToLayout always passes a null convertView, so every row is
                // inflated fresh.
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_user_list_item_node_edit, parent, false);
                rowView.setBackgroundColor(getResources().getColor(R.color.white));

                // Child views are stored as tags keyed by their ids, so the code below can reach
                // them without another findViewById.
                rowView.setTag(R.id.row, rowView.findViewById(R.id.row));
                rowView.setTag(R.id.user_or_group_thumb, rowView.findViewById(R.id.user_or_group_thumb));
                rowView.setTag(R.id.edit_privileges, rowView.findViewById(R.id.edit_privileges));
                rowView.setTag(R.id.user_or_group_name, rowView.findViewById(R.id.user_or_group_name));

                rowView.setTag(R.id.ipa_divider_top, rowView.findViewById(R.id.ipa_divider_top));
                rowView.setTag(R.id.ipa_divider_left, rowView.findViewById(R.id.ipa_divider_left));
                rowView.setTag(R.id.ipa_divider_right, rowView.findViewById(R.id.ipa_divider_right));

            }

            String thumbUrl = "";
            if (position == 0) {
                // Until the author loads, row 0 keeps the inflated defaults.
                // NodeAuthorStoreListener rebuilds the rows when the author arrives.
                if (nodeAuthor == null) {

                } else {
                    if (!TextUtils.isEmpty(nodeAuthor.getDisplayName())) {
                        ((TextView) rowView.getTag(R.id.user_or_group_name)).setText(nodeAuthor.getDisplayName());
                    }
                    ((TextView) rowView.getTag(R.id.edit_privileges)).setText("Owner");
                    ((TextView) rowView.getTag(R.id.edit_privileges)).setTextColor(Color.parseColor("#7a7a7a"));
                    ((View) rowView.getTag(R.id.row)).setOnClickListener(null);

                    if (!TextUtils.isEmpty(nodeAuthor.getPicURL())) {
                        // The author picture URL may be relative, so the passport server is
                        // prepended when needed.
                        thumbUrl = PassportServer.addServerIfNeeded(nodeAuthor.getPicURL());
                    }
                }
            } else {
                final Permission p = node.getPermissions().get(position);
                ((TextView) rowView.getTag(R.id.user_or_group_name)).setText(p.getTitleString());

                ((TextView) rowView.getTag(R.id.edit_privileges)).setText(p.getPermissionString());

                if (!p.getThumbUrl().isEmpty()) {
                    thumbUrl = p.getThumbUrl();
                }

                ((TextView) rowView.getTag(R.id.edit_privileges)).setTextColor(Color.parseColor("#292929"));

                ((View) rowView.getTag(R.id.row)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the editor for this permission, passing the node scid and the
                        // permission's edit URL, thumb, title and level.
                        EditPermissionsActivity.getLauncher(scid, p.getEditUrl(), p.getThumbUrl(), p.getTitleString(), p.getPermissionLevel()).launch(getActivity());
                    }
                });
            }

            // No thumbnail request is made when there is no URL, which leaves the layout's default
            // image in place.
            if (!thumbUrl.isEmpty()) {
                ImageView iv = (ImageView) rowView.getTag(R.id.user_or_group_thumb);
                Picasso.with(BaseApplication.getContext()).load(thumbUrl).fit().centerCrop().into(iv);
            }

            // The last row drops its dividers and takes the bottom background; all earlier rows
            // get dividers and the clickable background.
            if (position == this.getCount() - 1) {
                ((View) rowView.getTag(R.id.ipa_divider_top)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.ipa_divider_left)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.ipa_divider_right)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.row)).setBackgroundResource(R.drawable.permission_list_bottom_background);
            } else {
                ((View) rowView.getTag(R.id.ipa_divider_top)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.ipa_divider_left)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.ipa_divider_right)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.row)).setBackgroundResource(R.drawable.clickable_row_background);
            }

            return rowView;
        }
    }

    // Node Store Listener
    class NodeStoreListener implements Store.StoreListener<Node> {
        /**
         * The order matters here. node is set first, then the author request goes out, and
         * hideAppropriateViews runs before setData, because setData reads the visibility it leaves
         * behind.
         */
        public void requestSuccess(Node item) {

            node = item;

            nodeAuthorListener = new NodeAuthorStoreListener();
            UserStore.getInstance().request(node.getUserUuid(), UserStore.getInstance().getGetter(node.getUserUuid()), nodeAuthorListener);
            hideAppropriateViews();
            setData();
            listener = null;
        }

        public void requestFailed(int errorCode) {
            listener = null;
            // An error dialog flagged with setDismissesCaller(true); the form stays empty because
            // setData never runs.
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
    }

    // Logged in User Store Listener
    class UserStoreListener implements Store.StoreListener<User> {
        /**
         * Whichever of the node and user callbacks arrives second makes setData fill the form.
         */
        public void requestSuccess(User item) {
            loggedInUser = item;
            setData();
            userListener = null;
        }

        /**
         * There is no retry. loggedInUser stays null, so setData keeps returning early and the
         * form is never filled.
         */
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }

    // Node Author Store Listener
    class NodeAuthorStoreListener implements Store.StoreListener<User> {
        public void requestSuccess(User item) {
            nodeAuthor = item;
            nodeAuthorListener = null;
            // Rebuilds the permission rows so row 0 gains the author's name, owner label and
            // picture.
            adapter.notifyDataSetChanged();
        }

        public void requestFailed(int errorCode) {
            nodeAuthorListener = null;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ///Unfollow Dialog Methods///
    public void showUnfollowDialog() {
        // The dialog cannot be cancelled, and rotation stays locked until onPodPositiveClick or
        // onPodNegativeClick calls enableRotation.
        DialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");
        disableRotation();
    }

    /**
     * The dialog is always created with POD_TYPE, so these user callbacks do nothing.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        // Do nothing
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        // Do Nothing
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Unfollow confirmed: the pod is unfollowed, the icon is mirrored back and the text is
        // reset to Follow.
        FollowUtils.followPod(node, false);
        flipImageView();
        followButtonText.setText("Follow");
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Cancelling only restores the label; the follow state is unchanged.
        followButtonText.setText("Following");
        enableRotation();
    }

    /**
     * Compares the node owner's uuid with the logged-in uuid for any node type, and returns false
     * while node is not loaded.
     */
    private boolean isLoggedUsersPod() {
        return node == null ? false : (node.getUserUuid().equals(PassportUser.getLoggedInUserUuid()));
    }

    private void disableRotation() {
        //locks activity into current position, portrait, landscape, etc.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Each display rotation maps to the fixed orientation that matches it, so the current
        // screen position is held.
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
        }
    }

    private void enableRotation() {
        // UNSPECIFIED hands orientation back to the system and undoes disableRotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Mirrors the follow icon horizontally with a -1 x scale; two calls restore the original. The
     * icon must be a BitmapDrawable, or the cast fails.
     */
    private void flipImageView() {
        BitmapDrawable bd = (BitmapDrawable) followButtonImage.getDrawable();
        Bitmap src = bd.getBitmap();
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        Bitmap srcFlipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        followButtonImage.setImageBitmap(srcFlipped);
    }

    private BroadcastReceiver fileDownloadListener = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Only dismisses a spinner tagged downloading if one is currently shown.
            if("file_downloaded".equals(action)){
                ProgressSpinnerDialogFragment frag =
                        (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading");
                if(frag!=null){
                    frag.dismiss();
                }
            }
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixdevio.pod_saved".equals(action)) {
                // A missing success extra counts as failure and takes the error path.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    //navigate to new created vault... rather than just closing the activity.
                    String podScid = intent.getStringExtra("pod_uuid");
                    // On success the new pod's home screen opens and this form closes; the spinner
                    // goes away with the activity.
                    PodHomeScreenActivity.getLauncher(podScid).launch(EditNodeActivity.this);
                    EditNodeActivity.this.finish();
                }else{
                    // The tag matches the spinner shown by the accept handler when creation
                    // starts.
                    DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag("create vault progress");
                    if(frag != null){
                        frag.dismiss();
                    }

                    AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.pod_creation_error, R.string.network_error_title);
                    alert.show(EditNodeActivity.this.getFragmentManager(), "error tag");
                }
            }
        }
    };

    /**
     * A checked exception marking that loggedInUser has not loaded; every caller in this class
     * catches it and ignores it.
     */
    private class IllegalNullUser extends Exception {}

}
