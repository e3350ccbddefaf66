/*
 * List row for one pod, built on `NodeViewBase`, which supplies `node`. `setData` shows the title,
 * the follower count, the thumbnail and the private badge, and hides the follow toggle for the
 * logged-in user's own pods. Checking the toggle follows right away. Unchecking opens a
 * non-cancelable `UnfollowDialogFragment` and locks screen rotation until one of the pod callbacks
 * answers: positive unfollows and refreshes, negative restores the toggle. The view's context must
 * be an `Activity`, because the dialog and the rotation lock use it.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UnfollowDialogFragment;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

public class PodListItemView extends NodeViewBase implements UnfollowDialogFragment.UnfollowDialogFragmentListener {

    /**
     * Cast to `Activity` in `showUnfollowDialog` to reach the fragment manager.
     */
    Context context = null;
    Activity activity;
    TextView podTitle;
    TextView followCount;
    BadgableImageView thumb;
    PodListItemController controller = null;
    ToggleButton followButton;
    public PodListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_pod_list_item , this, true);

        podTitle = (TextView)findViewById(R.id.pl_title);
        followCount = (TextView)findViewById(R.id.pl_count);
        thumb = (BadgableImageView)findViewById(R.id.pl_thumb);
        followButton = (ToggleButton)findViewById(R.id.pl_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A `ToggleButton` has already flipped its state when `onClick` runs, so checked
                // means the user just chose to follow.
                ToggleButton tb = (ToggleButton)v;
                if ( tb.isChecked()) {
                    FollowUtils.followPod(node, tb.isChecked());
                    // Refreshes the count and re-reads the toggle state from `FollowUtils`.
                    setData();
                } else {
                    // The toggle stays unchecked while the dialog is open; `onPodNegativeClick`
                    // checks it again.
                    showUnfollowDialog();
                }
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((controller != null) && (node != null) ) {
                    // Clicks reach this listener only while a controller is set, because
                    // `setController` toggles clickability.
                    controller.rOnViewClicked(node);
                }
            }
        });
    }

    /**
     * disableRotation and enableRotation use activity, which this constructor and showUnfollowDialog set.
     */
    public PodListItemView(Activity context) {
        this(context, null);
        activity = context;
    }

    @Override
    public void recycle() {
    }

    @Override
    protected void setData() {

        podTitle.setText(node.getTitle());
        // The count is printed before the plural string and is also its quantity and argument.
        // Example: 3 gives "3 " followed by the plural form chosen for 3.
        String followStr = node.getFollowerCount()
            + " "
            + getResources().getQuantityString(R.plurals.UsersFollowingUser, node.getFollowerCount(), node.getFollowerCount());
        followCount.setText(followStr);
        // No follow toggle on the user's own pods; `setHasFollowButton` can change this only until
        // the next `setData`.
        if ( node.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setChecked(FollowUtils.amFollowingPod(node.getScid()));
            followButton.setVisibility(View.VISIBLE);
        }
        String imageUrl = node.getAbsoluteImageUrl();
        // An empty URL cancels any pending load so a reused row shows the default icon.
        if (imageUrl.isEmpty()) {
            Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
            thumb.setImageResource(R.drawable.vault_icon);
        } else {
            final String thumbUrl = ImageUrlBuilder.makeBuilder(imageUrl)
                    .setImageSizeResource(R.dimen.album_thumbnail_size)
                    .build();
            Picasso.with(BaseApplication.getContext()).load(thumbUrl)
                    .resizeDimen(R.dimen.album_thumbnail_size,
                            R.dimen.album_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }

		if ( node.isPublic()) {
			thumb.setShowBadge(false);
		} else {
			thumb.setShowBadge(true);
		}
    }

    public PodListItemView setController(PodListItemController controller) {
        this.controller = controller;
        // The row is clickable only while a controller is set.
        setClickable(controller != null);
        return this;
    }

    public PodListItemView setHasFollowButton(boolean yes) {
        followButton.setVisibility(yes ? VISIBLE : GONE);
        return this;
    }

    public interface PodListItemController {
        void rOnViewClicked(Node node);
    }

    public void showUnfollowDialog() {
        UnfollowDialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        // Back press and outside touches don't dismiss the dialog, so rotation is unlocked only
        // through the pod callbacks.
        dialog.setCancelable(false);
        dialog.setListener(this);
        // Throws `ClassCastException` when the view was built with a context that is not an
        // `Activity`.
        activity = (Activity)context;
        dialog.show(activity.getFragmentManager(), "UnfollowDialogFragment");

        // Keeps the current orientation until `onPodPositiveClick` or `onPodNegativeClick` calls
        // `enableRotation`.
        this.disableRotation();

    }

    /**
     * The user-type callbacks do nothing; this row only opens the pod type of dialog.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        FollowUtils.followPod(node, false);
        setData();
        this.enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Flips the toggle back from unchecked to checked, so it again shows the pod as followed.
        followButton.setChecked(!followButton.isChecked());
        this.enableRotation();
    }

    private void disableRotation() {
        // Maps the display rotation to a fixed orientation, for example `ROTATION_90` to
        // landscape; any other value leaves the requested orientation unchanged.
        int currentOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (currentOrientation) {
            case Surface.ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    private void enableRotation() {
        // `UNSPECIFIED` removes the lock so the system chooses the orientation again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
