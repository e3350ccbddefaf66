/*
 * Shows the details of one node, identified by the scid extra in the launch Intent, and offers
 * actions on it: share the link, share or open the file, report it, and follow or unfollow a pod.
 * onCreate and every onResume ask NodeStore for the node and UserStore for the logged-in user.
 * Each store callback saves its result and calls setData, which fills the views only once both the
 * node and the user are present. Node success first runs hideAppropriateViews, so the views are
 * already trimmed for the node's type before any data is written. While resumed, a local broadcast
 * receiver closes the "downloading" progress dialog when a download finishes. Unfollowing goes
 * through UnfollowDialogFragment, and screen rotation stays locked until one of its pod callbacks
 * answers.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FileLauncher;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.util.ByteSizeConverter;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the unfollow dialog listener, but only the two pod callbacks do anything; the two
 * user callbacks are empty.
 */
public class NodeInfoActivity extends ActivityBasedIxdevioActivity implements UnfollowDialogFragment.UnfollowDialogFragmentListener {

    /**
     * Extra key written by ActivityLauncher.getIntent and read back in onCreate.
     */
    private static final String SCID_EXTRA = "scid_extra";
    private String scid;
    /**
     * Stays null until the node request succeeds; setData checks it together with loggedInUser
     * before touching any view.
     */
    private Node node = null;
    /**
     * Holds the listener for the request in flight; both store callbacks set it back to null once
     * the request finishes.
     */
    private NodeStoreListener nodeListener = null;
    private User loggedInUser = null;
    private UserStoreListener userListener = null;


    private View actionButtons;
    private View inviteButton;
    private View shareLinkButton;
    private View shareFileButton;
    private View openInButton;
    private View followButton;
    private View reportButton;
    private ImageView followButtonImage;
    private TextView followButtonText;

    private ImageView bannerImage;

    private View descriptionLayout;
    private TextView nodeTitle;
    private TextView nodeDesciption;

    private View folderTypeWidget;
    private TextView folderTypeInfo;

    private View infoLayout;
    private View addedLayout;
    private TextView addedUsername;
    private TextView addedDate;

    private View modifiedLayout;
    private TextView modifiedUsername;
    private TextView modifiedDate;

    private View sourceLayout;
    private TextView sourceUrl;

    private View itemLayout;
    private TextView itemCount;

    private View filenameLayout;
    private TextView filenameValue;

    private View sizeLayout;
    private TextView sizeValue;

    /**
     * Registered only between onResume and onPause; it closes the progress dialog shown under the
     * tag "downloading" once a "file_downloaded" local broadcast arrives.
     */
    private BroadcastReceiver fileDownloadListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("file_downloaded".equals(action)) {
                // findFragmentByTag returns null when no such dialog is showing, so a broadcast
                // that arrives without a dialog does nothing.
                if ((ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading") != null) {
                    ((ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading")).dismiss();

                }
            }
        }
    };

    // Use a static factory method to guarantee that information
    // required to launch is set correctly in the Intent in a
    // type safe manner.
    public static ActivityLauncher getLauncher(){
        return new ActivityLauncher();
    }

    public static class ActivityLauncher {

        /**
         * Defaults to an empty string, so the Intent always carries the extra and onCreate never
         * sees null extras from this launcher, even if setPodScid was never called.
         */
        private String scid = "";

        // Private; instances are obtained through getLauncher()
        private ActivityLauncher() { }


        public ActivityLauncher setPodScid(String scid) {
            this.scid = scid;
            return this;
        }

        public Intent getIntent(){
            Intent i = new Intent(BaseApplication.getContext(), NodeInfoActivity.class);
            i.putExtra(SCID_EXTRA, this.scid);
            return i;
        }

        /**
         * The int given here goes to startActivityForResult as the request code.
         */
        public void launchForResult(Activity launchingActivty, int resultCode) {
            Intent i = getIntent();
            launchingActivty.startActivityForResult(i, resultCode);
        }

        public void launch(Activity launchingActivty) {
            Intent i = getIntent();
            launchingActivty.startActivity(i);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class runs
        // its own onCreate.
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        // An Intent built without the launcher may have no extras; the activity refuses to start
        // instead of running on with a null scid.
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }
        scid = getIntent().getStringExtra(SCID_EXTRA);
        setContentView(R.layout.activity_node_info);

        initializeViews();

        nodeListener = new NodeStoreListener();
        // Success runs hideAppropriateViews and then setData; failure only clears the listener,
        // and the screen stays unfilled.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), nodeListener);

        userListener = new UserStoreListener();
        // The user is looked up by the logged-in uuid; setData needs it for its null guard and for
        // the community check in getRadioSetToUse.
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup local broadcast manager
        IntentFilter bmReceviers = new IntentFilter();
        // Both receivers are registered here and unregistered in onPause, so broadcasts reach them
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(mMessageReceiver,bmReceviers);

        IntentFilter dlReceviers = new IntentFilter();
        dlReceviers.addAction("file_downloaded");
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(fileDownloadListener, dlReceviers);

        // These requests repeat on every resume, the first one included, so at startup each store
        // is asked twice. Every success calls setData again, which rebinds the same listeners and
        // values.
        nodeListener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), nodeListener);

        userListener = new UserStoreListener();
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters exactly the two receivers registered in onResume, keeping the register and
        // unregister calls paired.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(fileDownloadListener);
    }


    // Get references to all of the different views and save them for later manipulation
    private void initializeViews() {
        actionButtons = findViewById(R.id.action_buttons);
        inviteButton = findViewById(R.id.invite_button_layout);
        shareLinkButton = findViewById(R.id.share_link_button_layout);
        shareFileButton = findViewById(R.id.share_file_button_layout);
        openInButton = findViewById(R.id.open_in_button_layout);
        reportButton = findViewById(R.id.report_button_layout);
        followButton = findViewById(R.id.follow_button_layout);
        followButtonImage = (ImageView)findViewById(R.id.follow_image);
        followButtonText = (TextView)findViewById(R.id.follow_text);
        // Each tappable view fades to half opacity while touched.
        ViewTouchFader.fadeViewOnTouch(inviteButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(shareLinkButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(shareFileButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(openInButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(reportButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(followButton, 0.5f);

        bannerImage = (ImageView) findViewById(R.id.banner);
        descriptionLayout = findViewById(R.id.description_layout);
        nodeTitle = (TextView) findViewById(R.id.node_title);
        nodeDesciption = (TextView) findViewById(R.id.node_description);

        folderTypeWidget = findViewById(R.id.folder_type_widget);
        folderTypeInfo = (TextView) findViewById(R.id.folder_type_info);

        infoLayout = findViewById(R.id.info_layout);
        addedLayout = findViewById(R.id.added_layout);
        addedUsername = (TextView) findViewById(R.id.added_username);
        ViewTouchFader.fadeViewOnTouch(addedUsername, 0.5f);
        addedDate = (TextView) findViewById(R.id.added_date);

        modifiedLayout = findViewById(R.id.modified_layout);
        modifiedUsername = (TextView) findViewById(R.id.modified_username);
        ViewTouchFader.fadeViewOnTouch(modifiedUsername, 0.5f);
        modifiedDate = (TextView) findViewById(R.id.modified_date);

        sourceLayout = findViewById(R.id.source_layout);
        sourceUrl = (TextView) findViewById(R.id.source_url);
        ViewTouchFader.fadeViewOnTouch(sourceUrl, 0.5f);

        itemLayout = findViewById(R.id.items_layout);
        itemCount = (TextView) findViewById(R.id.item_count);

        filenameLayout = findViewById(R.id.filename_layout);
        filenameValue = (TextView) findViewById(R.id.filename_value);

        sizeLayout = findViewById(R.id.size_layout);
        sizeValue = (TextView) findViewById(R.id.size_value);
    }

    // Hide all of the views that are not needed based on the node type.
    private void hideAppropriateViews() {
        // The invite button and the item count are hidden for every node type.
        inviteButton.setVisibility(View.GONE);

        itemLayout.setVisibility(View.GONE);

        // Hide all of the appropriate views based on node type
        switch(node.getType()) {
            case Node.POD_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                reportButton.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.FOLDER_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                reportButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.PHOTO_TYPE:
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.VIDEO_TYPE: // The subtype decides which views are shown
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                // A video with a subtype is treated like a link: share-file and size are hidden,
                // the source row stays, and open-in calls openLink. A video without a subtype
                // keeps size and share-file, loses the source row, and opens as a file.
                if (node.getSubtype() != Node.NO_SUBTYPE) {
                    shareFileButton.setVisibility(View.GONE);
                    sizeLayout.setVisibility(View.GONE);
                }
                else {
                    sourceLayout.setVisibility(View.GONE);
                }
                break;
            case Node.AUDIO_TYPE:
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.PDF_TYPE:
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.FILE_TYPE:
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.FEED_TYPE:
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.LINK_TYPE:
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.UNKNOWN_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            // Any type not listed keeps every view except the two hidden above.
            default:
        }
    }

    // Open the node's content URL with a view intent
    private void openLink() {
        // Opens the content URL with ACTION_VIEW; Android picks the app that handles the URI.
        String url = node.getAbsoluteContentUrl();
        Uri webpage = Uri.parse(url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(webIntent);
    }

    private void openFile() {
        String url = node.getAbsoluteContentUrl();
        // openFile and shareFile build the same FileLauncher from the content URL, original
        // filename and title. They differ only in the boolean, false here and true in shareFile.
        FileLauncher launcher = new FileLauncher(this, url, false,
                node.getOriginalFilename(), node.getTitle());
        launcher.execute();
    }

    // Launch the node's file for sharing
    private void shareFile() {
        String url = node.getAbsoluteContentUrl();
        FileLauncher launcher = new FileLauncher(this, url, true,
                node.getOriginalFilename(), node.getTitle());
        launcher.execute();
    }

    // Change zulu time to a readable format
    private String formatDate(String zuluTimeStamp) {
        // The input pattern takes a date, a 'T', the time and a numeric zone offset. The output
        // pattern gives a short month name, day, year and a 12-hour time. Locale.ENGLISH keeps
        // month names and AM/PM the same on every device.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        SimpleDateFormat outFormat = new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.ENGLISH);
        Date date = null;
        String output = null;
        try {
            date = isoFormat.parse(zuluTimeStamp);
            output = outFormat.format(date);
        } catch (ParseException e) {
        }
        // Returns null when the timestamp does not match the input pattern, because the
        // ParseException is swallowed.
        return output;
    }

    // Once the node and use data is obtained, set the view data to the convenience of the user
    private void setData() {
        // Both store callbacks call this method. Whichever result arrives first finds the other
        // still null and does nothing, so the screen is filled only once both have arrived.
        if (loggedInUser != null && node != null) {

            // Set the title
            setTitle(getString(node.getDisplayText(true)) + " " + getString(R.string.info));

            // Set the click listeners
            shareLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Building the NodeSharer with the scid and this activity is the whole action;
                    // no other call is made.
                    new NodeSharer(node.getScid(), NodeInfoActivity.this);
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
                    // Photo, audio, PDF and file nodes open through FileLauncher. Feeds and links
                    // open their URL. Pod, folder and unknown nodes fall to default and do
                    // nothing; hideAppropriateViews has already hidden the button for those types.
                    switch(node.getType()) {
                        case Node.PHOTO_TYPE:
                            openFile();
                            break;
                        case Node.VIDEO_TYPE: // The subtype decides between file and link
                            if (node.getSubtype() != Node.NO_SUBTYPE) {
                               openLink();
                            }
                            else {
                                openFile();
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
                        default:
                    }
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts ReportActivity for this node with the report type "content_report".
                    ReportActivity.getLauncher()
                            .setNodeScid(node.getScid())
                            .setReportType("content_report")
                            .launch(NodeInfoActivity.this);
                }
            });

            // The follow button works only for pods. The visibility check also skips it when the
            // layout has hidden it.
            if (node.getType() == Node.POD_TYPE && followButton.getVisibility() == View.VISIBLE) {
                FollowAPI api = new FollowAPI(this);
                // Asks FollowAPI to fill the image and text with the current follow state for this
                // scid.
                api.getUsersFollowingNonToggleLayout(scid, followButtonImage, followButtonText);
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The follow state is read from the button's label. "Follow" means not
                        // following: it follows, mirrors the icon and relabels it. Any other text
                        // opens the unfollow dialog.
                        if (followButtonText.getText().equals("Follow")) {
                            FollowUtils.followPod(node, true);
                            flipImageView();
                            followButtonText.setText("Following");

                        } else {
                            // The unfollow request is sent from onPodPositiveClick only after the
                            // user confirms.
                            showUnfollowDialog();
                        }
                    }
                });

            }

           // The banner URL needs the view's pixel size, which is zero until layout; this listener
           // waits for the first layout that gives a real width.
           final ViewTreeObserver viewTreeObserver = bannerImage.getViewTreeObserver();
           viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                   // The listener removes itself once the width is non-zero, so the image loads
                   // once even though layouts repeat.
                   if (bannerImage.getWidth() != 0) {
                       bannerImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                       String imageToLoad = null;
                       // A photo node shows its own content as the banner; every other type uses
                       // its image URL. Both go through ImageUrlBuilder asking for a full image
                       // sized to the banner.
                       if (node.getType() != Node.PHOTO_TYPE) {
                           if (node.getAbsoluteImageUrl() != null && !node.getAbsoluteImageUrl().isEmpty()) {
                               imageToLoad = ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl())
                                       .setImageFull(true)
                                       .setImageSizePixels(bannerImage.getWidth(), bannerImage.getHeight())
                                       .build();
                           }
                       }
                       else {
                           if (node.getAbsoluteContentUrl() != null && !node.getAbsoluteContentUrl().isEmpty()) {
                               imageToLoad = ImageUrlBuilder.makeBuilder(node.getAbsoluteContentUrl())
                                       .setImageFull(true)
                                       .setImageSizePixels(bannerImage.getWidth(), bannerImage.getHeight())
                                       .build();
                           }
                       }

                       // When the URL is null or empty, the banner shows the default background.
                       // Otherwise Picasso shows that drawable as a placeholder and then
                       // centre-crops the image to the banner's size.
                       if (imageToLoad != null && !imageToLoad.isEmpty()) {
                           Picasso.with(bannerImage.getContext())
                                   .load(imageToLoad)
                                   .placeholder(R.drawable.background_banner)
                                   .resize(bannerImage.getWidth(), bannerImage.getHeight())
                                   .centerCrop()
                                   .into(bannerImage);
                       } else {
                           bannerImage.setImageResource(R.drawable.background_banner);
                       }
                   }
               }
           });


        // getTitle and getSummary are called without a null check, so both must return a string
        // for every node, even an empty one.
        if (!node.getTitle().isEmpty()) {
            nodeTitle.setText(node.getTitle());
        } else {
            nodeTitle.setVisibility(View.GONE);
        }

        if (!node.getSummary().isEmpty()) {
            nodeDesciption.setText(node.getSummary());
        } else {
            nodeDesciption.setVisibility(View.GONE);
        }

        // If all the **Description** fields are empty, hide the description layout
        if((node.getType() != Node.POD_TYPE)
                && (node.getTitle().isEmpty()) && (node.getSummary().isEmpty())) {
            // Pods keep the description layout even when the title and summary are both empty;
            // other types hide it.
            descriptionLayout.setVisibility(View.GONE);
        }

            Resources res = getResources();
            int stringArray = 0;
            // The node's add mode picks one of three string arrays; stringArray stays 0 when the
            // mode is none of NORMAL, ADD or SUBMIT.
            if("NORMAL".equals(node.getAddMode())) {
                stringArray = R.array.ftRegular;
            }
            else if("ADD".equals(node.getAddMode())) {
                stringArray = R.array.ftBB;
            }
            else if("SUBMIT".equals(node.getAddMode())) {
                stringArray = R.array.ftHomework;
            }
            // The entry index comes from getRadioSetToUse, a value from 0 to 3, so each of these
            // arrays needs at least four entries.
            String folderTypeInfoText = res.getStringArray(stringArray)[getRadioSetToUse()];
            // Everything from the last "<br>" onward is removed, so each entry must contain that
            // tag. For "A<br>B<br>C" this keeps "A<br>B".
            int cutIndex = folderTypeInfoText.lastIndexOf("<br>");
            String outputString = folderTypeInfoText.substring(0, cutIndex);
            // The cut text is parsed as HTML, so tags left in it, such as the earlier "<br>", are
            // shown as formatting.
            folderTypeInfo.setText(Html.fromHtml(outputString), TextView.BufferType.SPANNABLE);

            // Tapping either username opens UserProfileActivity with that user's uuid in the
            // "uuid" extra: the creator here, the last modifier below.
            addedUsername.setText(node.getCreatedByUserDisplayName());
            addedUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NodeInfoActivity.this, UserProfileActivity.class);
                    intent.putExtra("uuid", node.getCreatedByUserUuid());
                    startActivity(intent);
                }
            });
            // A timestamp that formatDate cannot parse sets the text to null.
            addedDate.setText(formatDate(node.getCreated()));

            modifiedUsername.setText(node.getLastModifiedByUserDisplayName());
            modifiedUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NodeInfoActivity.this, UserProfileActivity.class);
                    intent.putExtra("uuid", node.getlastModifiedByUserUuid());
                    startActivity(intent);
                }
            });
            modifiedDate.setText(formatDate(node.getLastModified()));

            // The source row shows the content URL, and tapping it opens the URL with ACTION_VIEW
            // through the view's own context.
            sourceUrl.setText(node.getAbsoluteContentUrl());
            sourceUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = node.getAbsoluteContentUrl();
                    Uri webpage = Uri.parse(url);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    sourceUrl.getContext().startActivity(webIntent);
                }
            });

            // If there is no original file name associated with the node, hide the view
            if (node.getOriginalFilename().isEmpty()) {
                filenameLayout.setVisibility(View.GONE);
            } else {
                filenameValue.setText(node.getOriginalFilename());
            }

            // The file size is always set here, even for types whose size row hideAppropriateViews
            // has already hidden.
            sizeValue.setText(ByteSizeConverter.getFilSizeString(node.getFileSize()));

        }

    }

    // Determine which folder description to use
    private int getRadioSetToUse() {
        // Folders start at 2 and every other type at 0; a user whose community is not public adds
        // 1. So a folder seen from a non-public community gives 3, and any other node seen from a
        // public one gives 0.
        int result = 0;

        if (node.getType() == Node.FOLDER_TYPE) {
            result = 2;
        }

        if (loggedInUser != null) {
            // A null community counts as public, so the 1 is added only when a community exists
            // and isPublicIxdevio returns false.
            if (loggedInUser.getCommunity() != null && !loggedInUser.getCommunity().isPublicIxdevio()) {
                result += 1;
            }
        }
        return result;
    }

    // Handles broadcasts that happen while the app is running
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("file_downloaded".equals(action)) { // Handle any messages we would like to process in here
                // Same tag lookup and dismiss as fileDownloadListener.
                if ((ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading") != null) {
                    ((ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading")).dismiss();
                }
            }
        }
    };

    /**
     * Listener for node store request
     */
    class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node node) {
            // The node is stored first because hideAppropriateViews and setData both read the
            // field, and hiding runs before setData so the layout is trimmed before data is shown.
            NodeInfoActivity.this.node = node;
            hideAppropriateViews();
            setData();
            // Clearing the reference lets the finished listener be collected; onResume makes a new
            // one for each new request.
            nodeListener = null;
        }

        @Override
        public void requestFailed(int statusCode) {
            nodeListener = null;
        }

    }

    /**
     * Listener for requesting a user for the store
     */
    class UserStoreListener implements Store.StoreListener<User> {

        @Override
        public void requestSuccess(User user) {
            // The user is stored before setData runs; if the node has already arrived, this call
            // fills the screen.
            loggedInUser = user;
            setData();
            userListener = null;
        }

        @Override
        public void requestFailed(int statusCode) {
            // On failure loggedInUser stays null, so setData never passes its guard and the views
            // stay unfilled.
            userListener = null;
        }

    }

    /**
     * The user variants of the dialog callbacks are empty; this screen uses only the pod variants.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button

    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {

        // User touched the dialog's negative button

    }

    /**
     * The unfollow is sent only after the user confirms, then the icon and label switch back to
     * the not-following state. enableRotation undoes the lock set in showUnfollowDialog.
     */
    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
        FollowUtils.followPod(node, false);
        flipImageView();
        followButtonText.setText("Follow");
        enableRotation();

    }

    /**
     * Cancel keeps the "Following" label and leaves the icon as it was; it still has to release
     * the rotation lock.
     */
    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
        followButtonText.setText("Following");
        enableRotation();
    }

    public void showUnfollowDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        // The dialog cannot be cancelled, so only its two buttons close it, and each button's
        // callback calls enableRotation.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");
        disableRotation();
    }

    private void disableRotation() {
        // The current display rotation maps to the matching fixed orientation: 0 gives portrait,
        // 90 landscape, 270 reverse landscape and 180 reverse portrait. Locking it keeps a
        // rotation from recreating the activity while the dialog waits.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                break;
        }
    }

    private void enableRotation() {
        // UNSPECIFIED hands orientation back to the system, undoing disableRotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void flipImageView() {
        // Flip the image
        Drawable drawable = followButtonImage.getDrawable();
        // The cast requires the follow icon to be a BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        Bitmap src = ((BitmapDrawable) drawable).getBitmap();
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors the bitmap horizontally, so two flips bring the icon back to how
        // it started.
        matrix.preScale(-1.0f, 1.0f);
        Bitmap srcFlipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // A new mirrored bitmap is made on every call and replaces the image; the source bitmap is
        // not changed.
        followButtonImage.setImageBitmap(srcFlipped);
    }
}
