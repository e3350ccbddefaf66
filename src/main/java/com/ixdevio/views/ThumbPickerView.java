/*
 * Shows a horizontal row of a thumbnail and a prompt that opens a photo chooser when tapped, with
 * the work done by the nested BannerPicker. A click starts a PictureGetter with the host context
 * as the dialog listener. The host must then forward its activity result through handleResult,
 * which stores the first returned file as thumbPath and redraws. displayThumb picks the image
 * source in a fixed priority: local path, then URL, then default resource, then blank. Choosing
 * "remove" in the chooser comes back through RemovePhotoListener and clears both sources. The host
 * context is cast both to ChooseMediaDialogListener and to Activity, so it must be both.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.model.ImagePathStore;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.PictureGetter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ThumbPickerView extends LinearLayout {
    private static String THUMB_NAME = "profile_pict_thumb.png";
    private static String PROFILE_PICTS_DIR_NAME = "profile_picts";
    private TextView thumbPrompt;
    private ImageView thumbView;
    private BannerPicker bannerPicker = null;

    public ThumbPickerView(Context context) {
        this(context, null);
    }

    public ThumbPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // Choose photo
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException on click if the host context does not
                // implement ChooseMediaDialogListener.
                bannerPicker.handleClick(v, (ChooseMediaDialogListener) getContext());
            }
        });

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_thumb_picker, this, true);

        // Depends on view_thumb_picker placing the ImageView first and the TextView second at the
        // top level. Reordering that layout breaks these casts.
        thumbView = (ImageView) getChildAt(0);
        thumbPrompt = (TextView) getChildAt(1);

        // Created after inflation because it needs the inflated thumbnail ImageView.
        bannerPicker = new BannerPicker(thumbView);
    }

    public void setThumbPrompt(String prompt) {
        thumbPrompt.setText(prompt);
    }

    public File getThumb() {
        return bannerPicker.getBannerFile();
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        return bannerPicker.handleResult((Activity) getContext(), requestCode, resultCode, data);
    }

    public void setDefaultThumb(int rsrcId) {
        bannerPicker.setDefaultThumb(rsrcId);
    }
    public void setNodeType(int type) {
        bannerPicker.setNodeType(type);
    }
    public void setThumbUrl(String path) {
        bannerPicker.setThumbUrl(path);
    }

    public void displayRemoveOption(boolean display) {
        bannerPicker.displayRemoveOption(display);
    }
    public String getThumbPath(){return bannerPicker.getThumbPath();}
    public void setThumbPath(String path){bannerPicker.setThumbPath(path);}
    public boolean thumbHasBeenDeleted(){return bannerPicker.thumbHasBeenDeleted();}
    /**
     * Forwards to the picker held since the last click, so a click must have started a chooser
     * first.
     */
    public void handleTypeClicked(int value){
        bannerPicker.handleTypeClicked((Activity) getContext(),value);
    }

    /**
     * Holds the image state for any ImageView. thumbPath is a locally picked file, thumbUrl is a
     * remote image and defaultThumb is a fallback resource, and every setter redraws at once.
     */
    public static class BannerPicker implements RemovePhotoListener {
        public static final String USER_PHOTO = "user_photo";
        public static final String NODE_PHOTO = "node_photo";
        public static final String POD_PHOTO = "pod_photo";
        /**
         * Should be one of the three constants below. With null or any other value, no event is
         * queued when the photo changes.
         */
        String photoType;
        private final ImageView bannerView;
        public void setPhotoType(String photoType){
            this.photoType = photoType;
        }
        private PictureGetter mediaGetter = null;
        /**
         * -1 means no default image. Every use checks for a value greater than 0.
         */
        private int defaultThumb = -1;
        /**
         * Compared with Node.POD_TYPE to choose between filling the view and a padded fit when the
         * default image is shown.
         */
        private int nodeType = -1;
        /**
         * The empty string, not null, marks "unset". Every check here calls isEmpty on this field
         * and on thumbPath.
         */
        private String thumbUrl = "";
        private String thumbPath = "";
        Context context;
        Transformation pathTransformation = null;
        boolean displayRemoveOption = false;
        /**
         * Set by a removal and cleared again when the next picker result arrives.
         */
        boolean thumbHasBeenDeleted = false;
        boolean cropToFillImageView = false;
        Bitmap wrkBm = null;
        private TextView hintText = null;

        public BannerPicker(ImageView button) {
            bannerView = button;
            context = button.getContext();
        }
        public File getBannerFile(){
            return thumbPath.isEmpty()?null:new File(thumbPath);
        }
        /**
         * True only when a local file is set. A remote URL on its own does not count.
         */
        public boolean userChangedBanner(){
            return !thumbPath.isEmpty();
        }
        /**
         * Reads the local file and returns it Base64-encoded with DEFAULT flags, or null if
         * opening or reading throws. It throws IllegalAccessError when no local path is set, so
         * callers check userChangedBanner first.
         */
        public String getEncodedBannerString(){
            if(userChangedBanner()){
                File file = getBannerFile();
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    if (in.read(bytes) == -1)
                        throw new IOException("EOF reached while trying to read the whole file");
                    return Base64.encodeToString(bytes, Base64.DEFAULT);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException ignored) {}
                }
            } else
                throw new IllegalAccessError("Be sure to call userChangedBanner");
            return null;
        }
        public void displayRemoveOption(boolean displayRemoveOption){
            this.displayRemoveOption = displayRemoveOption;
        }
        public void cropToFillImageView(boolean cropToFillImageView){
            this.cropToFillImageView = cropToFillImageView;
        }
        public void setHintTextView(TextView hint) {
            this.hintText = hint;
        }
        public void handleClick(View v, ChooseMediaDialogListener dl) {
            // The remove option is offered only if it is allowed and there is something to remove.
            // For example, with the option allowed but both thumbPath and thumbUrl empty, it is
            // false.
            boolean includeRemoveOption = displayRemoveOption && !(thumbPath.isEmpty() && thumbUrl.isEmpty());
            // A fresh getter for each click. handleResult ignores results while this field is
            // null.
            mediaGetter = new PictureGetter();
            // When removal is not allowed, the getter's own default for that option is left
            // unchanged.
            if(displayRemoveOption)
                mediaGetter.displayRemoveOption(includeRemoveOption);
            mediaGetter.setRemovePhotoListener(this);
            mediaGetter.execute(dl);
        }

        @Override
        public void rOnRemovePhoto() {
            thumbPath = "";
            thumbUrl = "";
            displayThumb();
            thumbHasBeenDeleted = true;
            // Only node and pod photos queue a removal event. A user photo removal queues none.
            if(NODE_PHOTO.equals(photoType)){
                MyMixPanel.newEvent("Remove Node Image").setLocation("Node Settings").queue(context);
            } else if(POD_PHOTO.equals(photoType)){
                MyMixPanel.newEvent("Remove Vault Image").setLocation("Node Settings").queue(context);
            }
        }

        /**
         * Does nothing unless handleClick started a picker. The first returned file becomes
         * thumbPath, and the picker is dropped afterwards (unless the read permission is still
         * being asked for). Always returns false.
         */
        public boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (mediaGetter != null) {
                // Cleared before the result is looked at, so a cancelled or empty result also
                // resets it.
                thumbHasBeenDeleted=false;
                try {
                    List<MediaNugget> results = mediaGetter.handleResults(activity, requestCode, resultCode, data);
                    // Only the first returned item is used. An empty list leaves the current image
                    // unchanged.
                    if (!results.isEmpty()) {
                        thumbPath = results.get(0).getFile().getAbsolutePath();
                        displayThumb();
                        if (photoType != null) {
                            switch (photoType){
                                case USER_PHOTO:
                                    MyMixPanel.newEvent("Change User Avatar").setLocation("User Settings").queue(context);
                                    break;
                                case NODE_PHOTO:
                                    MyMixPanel.newEvent("Change Node Image").setLocation("Node Settings").queue(context);
                                    break;
                                case POD_PHOTO:
                                    MyMixPanel.newEvent("Change Vault Image").setLocation("Node Settings").queue(context);
                                    break;
                            }
                        }
                    }
                } catch (MediaGetter.IncompatableTypeException e) {
                    // The error text comes from the media type recorded by ImagePathStore, with a
                    // generic message when none is recorded.
                    MediaType info = ImagePathStore.getInstance().getMediaType();
                    String errStr = null;
                    if (info != null) {
                        errStr = info.getShortError();
                    } else {
                        errStr = "Unknown file type";
                    }
                    AlertDialogFragment frag = AlertDialogFragment.newInstance(errStr, -1);
                    frag.show(activity.getFragmentManager(), "error");
                }
                // Kept while the read permission is being asked for (815), so the replayed result
                // still finds the picker.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    mediaGetter = null;
                }
            }
            return false;
        }

        public void setTransformatio(Transformation t) {
            pathTransformation = t;
        }

        /**
         * The new default takes effect immediately, both as a fallback and as the Picasso error
         * image.
         */
        public void setDefaultThumb(int rsrcId) {
            defaultThumb = rsrcId;
            displayThumb();
        }
        public void setNodeType(int nodeType){
            this.nodeType = nodeType;
        }
        public String getThumbUrl() {
            return thumbUrl;
        }

        /**
         * Still drawn only while no local thumbPath is set, because the local file takes priority.
         */
        public void setThumbUrl(String uri) {
            this.thumbUrl = uri;
            displayThumb();
        }
        public String getThumbPath(){return thumbPath;}
        public void setThumbPath(String path){
            thumbPath = path;
            displayThumb();
        }
        public boolean thumbHasBeenDeleted(){return thumbHasBeenDeleted;}
        public void setThumbHasBeenDeleted(boolean thumbHasBeenDeleted) {
            this.thumbHasBeenDeleted = thumbHasBeenDeleted;
        }

        /**
         * Only valid while mediaGetter is held, that is, after handleClick and before handleResult
         * drops it.
         */
        public void handleTypeClicked(Activity activity, int value) {
            mediaGetter.handleMediaTypeDialog(activity,value);
        }

        private void updateHintText() {
            if (hintText != null) {
                // With nothing to show, the hint is plain text on a transparent background. Over
                // an image, it is white on black at alpha 96 of 255, about 38% opacity.
                if (thumbPath.isEmpty() && thumbUrl.isEmpty() ) {
                    hintText.setTextColor(Color.parseColor("#292929"));
                    hintText.setBackgroundColor(hintText.getResources().getColor(R.color.transparent));
                } else {
                    hintText.setTextColor(hintText.getResources().getColor(R.color.white));
                    hintText.setBackgroundColor(hintText.getResources().getColor(R.color.black));
                    hintText.getBackground().setAlpha(96);
                }
            }
        }

        private void displayThumb() {
            // The padding is reset on every redraw because only the default-resource branch adds
            // padding, and the others need none.
            bannerView.setPadding(0, 0, 0, 0);
            if (!thumbPath.isEmpty()) {
                bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The "file:" prefix makes Picasso load the absolute path from local storage.
                RequestCreator rc = Picasso.with(BaseApplication.getContext()).load("file:" + thumbPath);
                if (defaultThumb > 0) {
                    rc.error(defaultThumb);
                }
                if (pathTransformation != null) {
                    rc.transform(pathTransformation);
                }
                rc.fit().centerCrop().into(bannerView);
            } else if (!thumbUrl.isEmpty()) {
                bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RequestCreator requestCreator = Picasso.with(BaseApplication.getContext()).load(thumbUrl).centerCrop().fit();
                if (defaultThumb > 0) {
                    requestCreator.placeholder(defaultThumb).error(defaultThumb);
                }
                requestCreator.into(bannerView);
            } else if (defaultThumb > 0) {
                // Pod nodes or the crop flag make the default fill the view. Otherwise it is inset
                // by 20dp; for example, at a density of 2.0 that gives 40px of padding.
                if (nodeType == Node.POD_TYPE || cropToFillImageView) {
                    bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

                    bannerView.setPadding(padding, padding, padding, padding);
                    bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                Picasso.with(BaseApplication.getContext()).load(defaultThumb).centerCrop().fit().into(bannerView);
            } else {
                // Cancelling any pending load stops a late Picasso result from replacing the blank
                // view.
                Picasso.with(BaseApplication.getContext()).cancelRequest(bannerView);
                bannerView.setImageDrawable(null);
            }

            updateHintText();
        }
    }

    /**
     * Called by the chooser when the user picks "remove". BannerPicker registers itself in
     * handleClick.
     */
    public interface RemovePhotoListener {
		public void rOnRemovePhoto();
	}
}
