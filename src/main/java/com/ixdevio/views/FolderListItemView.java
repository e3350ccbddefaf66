/*
 * Shows one node as a selectable row with a title and a thumbnail, and handles unfollowing that
 * node through a confirmation dialog. Once a node is bound, setData draws the row and decides
 * whether it can be clicked. A click passes the node to the controller set through setController.
 * showUnfollowDialog locks the activity's screen orientation, and the pod dialog callbacks unlock
 * it after the user answers. The positive answer also unfollows the node and redraws the row.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UnfollowDialogFragment;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

public class FolderListItemView extends NodeViewBase implements UnfollowDialogFragment.UnfollowDialogFragmentListener {

    /**
     * Activity whose orientation is locked and unlocked around the dialog; it is set only when the
     * context is an Activity, and disableRotation and enableRotation need it to be non-null.
     */
    Activity        activity;
    TextView        folderTitle;
    ImageView       thumb;
    FolderListItemController controller = null;

    Context context = null;

    public FolderListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        LayoutInflater li =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this row, so the
        // findViewById calls below search this view.
        li.inflate(R.layout.row_pod_selector_list_item, this, true);
        folderTitle = (TextView) findViewById(R.id.pl_title);
        thumb       = (ImageView) findViewById(R.id.pl_thumb);

        TextView countText = (TextView) findViewById(R.id.pl_count);
        countText.setVisibility(View.GONE); // hide item count
    }

    /**
     * Builds the row for the given activity, whose screen rotation the row locks and unlocks.
     */
    public FolderListItemView(Activity context) {
        this(context, null);
        activity = context;
    }

    /**
     * Clears the text, the image and the click listener so a reused row shows nothing of its
     * previous node until setData runs again; the node and the controller are kept.
     */
    @Override
    public void recycle(){
        this.folderTitle.setText("");
        this.thumb.setImageBitmap(null);
        this.setOnClickListener(null);
    }

    @Override
    protected void setData() {
        folderTitle.setText(node.getTitle());

        String imageUrl = node.getAbsoluteImageUrl();

        // An empty URL cancels any Picasso load still pending on this ImageView, so a late image
        // from a previously bound node cannot replace the default thumbnail.
        if (imageUrl.isEmpty()) {
            Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
            thumb.setImageResource(node.getDefaultThumbLarge());
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The server is asked for the thumbnail size, and Picasso resizes to the same square
            // dimension and crops, so every row's image has the same size.
            String thumbUrl = ImageUrlBuilder.makeBuilder(imageUrl).setImageSizeResource(R.dimen.album_thumbnail_size).build();
            Picasso.with(BaseApplication.getContext())
                    .load(thumbUrl)
                    .resizeDimen(R.dimen.album_thumbnail_size, R.dimen.album_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }

        // only pods (type 1) are selectable
        if (node.getType() != Node.FOLDER_TYPE) {
            // Non-folder rows are dimmed to half opacity and get no listener.
            this.setAlpha(.5f);
            this.setOnClickListener(null);
        } else {
            this.setAlpha(1.f);
            // setOnClickListener also makes the view clickable, so a folder row takes touches even
            // after setController(null); the controller and node are checked at click time, so
            // such a click does nothing.
            this.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (controller != null && node != null) {
                        controller.rOnViewClicked(node);
                    }
                }
            });
        }

    }


    /**
     * Clickability follows whether a controller is present; the method returns this so it can be
     * chained when binding a row.
     */
    public FolderListItemView setController(FolderListItemController c){
        this.controller = c;
        this.setClickable(c!=null);
        return this;
    }

    public interface FolderListItemController {
        void rOnViewClicked  (final Node n);
    }


    /**
     * The context is cast to Activity for its fragment manager, so the row must have been built
     * with an Activity. Because the dialog cannot be cancelled, back and outside touches do not
     * close it, and the orientation lock is released only through a button callback.
     */
    public void showUnfollowDialog(){
        DialogFragment fragment = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        fragment.setCancelable(false);
        ((UnfollowDialogFragment)fragment).setListener(this);
        fragment.show(((Activity)context).getFragmentManager(), "UnfollowDialogFragment");
        // Rotation stays locked to the current orientation until onPodPositiveClick or
        // onPodNegativeClick calls enableRotation.
        disableRotation();
    }

    /**
     * The user callbacks are left empty; this row acts only on the pod callbacks.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
    }
    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Unfollows the node, redraws the row from the node, and then releases the orientation
        // lock.
        FollowUtils.followPod(node, false);
        setData();
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        enableRotation();
    }

    /**
     * Maps the display's current rotation to the matching fixed orientation; for example,
     * ROTATION_90 requests SCREEN_ORIENTATION_LANDSCAPE. This keeps a device rotation from
     * recreating the activity while the dialog is open. Any other value leaves the requested
     * orientation unchanged.
     */
    private void disableRotation(){
        int currentRotatiton = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (currentRotatiton) {
            case Surface.ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Surface.ROTATION_180:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case Surface.ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_270:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

        }
    }



    /**
     * UNSPECIFIED lets the system choose the orientation again, which undoes disableRotation.
     */
    private void enableRotation(){
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
