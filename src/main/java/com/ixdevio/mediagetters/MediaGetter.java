/*
 * Base for the media pickers. A subclass shows a choice dialog, starts a pick or capture activity,
 * and turns the returned Intent into MediaNuggets. The caller invokes execute, passes the dialog
 * pick to handleMediaTypeDialog, and later passes the onActivityResult data to handleResults.
 * handleResults checks read permission, delegates to the subclass's _handleResults and falls back
 * to multi-select clip data. Capture paths come from the subclass's directory, prefix and
 * extension hooks and are shared as FileProvider URIs.
 */
package com.ixdevio.mediagetters;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MediaGetter implements Parcelable {
    public static int NOT_CHOOSEN = -1;
    /**
     * Request codes passed to requestPermissions; the host's permission callback uses them to tell
     * whether the write step for capture or the read step for results was interrupted.
     */
    public static final int HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID = 814;
    public static final int HANDLE_RESULTS_PERMISSION_REQUEST_ID = 815;


    // The media type the user has chosen beforehand, if any
    protected int preChoice = NOT_CHOOSEN;
    protected Uri   fileUri = null;
    /**
     * Read by a subclass's capture-result branch; AudioGetter turns it into fileUri and then
     * clears it.
     */
    protected Uri currentUri;

    /**
     * Activity request codes for capturing new media and choosing existing media; subclasses
     * compare the returned requestCode against these.
     */
    public final static int CAPTURE_MEDIA_REQUEST_ID = 5;
    public final static int CHOOSE_MEDIA_REQUEST_ID = 6;

    public abstract void execute(ChooseMediaDialogListener activity);

    public abstract void handleMediaTypeDialog(Activity activity, int which);

    public abstract MediaNugget _handleResults(int requestCode, int resultCode, Intent data)
            throws IncompatableTypeException;

    public static class IncompatableTypeException extends IOException {
        public IncompatableTypeException() {
            super();
        }

        public IncompatableTypeException(String message) {
            super(message);
        }
        public IncompatableTypeException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public MediaGetter() {}

    //////////////////////////
    // implementation of the Parcelable interface
    public MediaGetter (Parcel incomingParcel) {
        // Reads the two strings in the same order that writeToParcel writes them; changing the
        // order on either side swaps the URIs.
        fileUri = Uri.parse(incomingParcel.readString());
        currentUri = Uri.parse(incomingParcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null URI is written as an empty string because the reading constructor always expects
        // two strings.
        if (fileUri != null) {
            dest.writeString(fileUri.toString());
        } else {
            dest.writeString("");
        }
        if (currentUri != null) {
            dest.writeString(currentUri.toString());
        } else {
            dest.writeString("");
        }
    }
    // end of implementation of Parcelable interface
    ////////////////

    public void setPreChoice(int preChoice) {
        this.preChoice = preChoice;
    }

    /**
     * Subclasses override these three hooks to name the public directory, file prefix and
     * extension that createOutputMediaFile combines.
     */
    protected String mediaDirectory () {
        return null;
    }
    protected String filenamePrefix () {
        return null;
    }
    protected String filenameExtension () {
        return null;
    }

    /**
     * Returns null in two cases. If write permission is missing, it requests it under
     * HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID and shows nothing. If no path could be made,
     * it shows an error dialog. Either way, getting a file takes a new call.
     */
    protected Uri getOutputMediaFileUriWithAlert(Activity activity) {
        Uri file = null;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID);
        } else {
            file = getOutputMediaFileUri();
            if (file == null) {
                AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.node_add_error, R.string.error);
                alert.show(activity.getFragmentManager(), "error tag");
            }
        }
        return file;
    }

    protected Uri getOutputMediaFileUri() {
        Uri retval = null;
        File file = createOutputMediaFile();

        if (file != null) {
            // The authority string must match a FileProvider declared under that name, or
            // getUriForFile throws IllegalArgumentException.
            retval = FileProvider.getUriForFile(BaseApplication.getContext(), "com.ixdevio.fileprovider", file);
        }
        return retval;
    }

    /**
     * Returns only a path. No file is created on disk here, only the Ixdevio directory. Returns null
     * when that directory cannot be made.
     */
    protected File createOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File file = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                mediaDirectory()), "Ixdevio");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                //error
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path.
        file = new File(
                mediaStorageDir.getPath() + File.separator +
                        filenamePrefix() + timeStamp + filenameExtension()
        );

        return file;
    }

    public List<MediaNugget> handleResults (Activity activity, int requestCode, int resultCode, Intent data)
            throws IncompatableTypeException {
        List<MediaNugget> mediaNuggets = new ArrayList<>();
        // Oh, could be a permission thing
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        // When read permission is missing, it is requested and an empty list is returned. The
        // result data is not kept, so the pick must be delivered again once
        // HANDLE_RESULTS_PERMISSION_REQUEST_ID is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, HANDLE_RESULTS_PERMISSION_REQUEST_ID);
        } else {
            MediaNugget mediaNugget = _handleResults(requestCode, resultCode, data);
            if (mediaNugget != null) {
                mediaNuggets.add(mediaNugget);
            } else if (data != null) {
                // Lets check the clip data
                ClipData cd = data.getClipData();
                // Multi-select pickers return several URIs in ClipData instead of one data URI, so
                // each non-null item becomes its own nugget with no media type set.
                if (cd != null) {
                    for (short i = 0; i < cd.getItemCount(); ++i) {
                        Uri uri = cd.getItemAt(i).getUri();
                        if (uri != null) {
                            MediaNuggetUri multiNugget = new MediaNuggetUri(uri, null);
                            mediaNuggets.add(multiNugget);
                        }
                    }
                }
            }
        }

        // Empty when permission was missing or nothing usable came back; the list itself is never
        // null.
        return mediaNuggets;
    }
}
