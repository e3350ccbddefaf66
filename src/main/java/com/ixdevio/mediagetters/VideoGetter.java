/*
 * Gets a video attachment by recording with the camera, choosing an existing video, or entering a
 * video URL in a separate activity. execute either shows the choice dialog or, when preChoice
 * holds a preset index, passes that index straight to the listener's click callback.
 * handleMediaTypeDialog starts the matching activity, and _handleResults turns its result into a
 * MediaNugget. Recording keeps state across the round trip: the output URI waits in currentUri
 * from launch until the capture result arrives, then moves to fileUri.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;

public class VideoGetter extends MediaGetter {

    /**
     * Request code for the URL-entry activity; it tells that result apart from the shared choose
     * and capture request codes.
     */
    static private int CHOOSE_VIDEO_URL = 7;

    public VideoGetter() {

    }

    public VideoGetter(Parcel in) {
        super(in);
    }

    @Override
    protected String mediaDirectory() {
        return Environment.DIRECTORY_MOVIES;
    }

    @Override
    protected String filenamePrefix() {
        return "VIDEO_";
    }

    @Override
    protected String filenameExtension() {
        return ".mp4";
    }

    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // NOT_CHOOSEN means no preset choice; with a preset, the dialog is skipped entirely.
        if (preChoice == NOT_CHOOSEN) {
            FragmentManager fm = ((Activity)activity).getFragmentManager();
            ChooseMediaDialogFragment choosePicture = ChooseMediaDialogFragment.newInstance(R.array.video_options, R.string.add_video_title);
            choosePicture.show(fm, "dialog");
        } else {
            activity.onChooseMediaDialogClick(preChoice);
        }
    }

    @Override
    public void handleMediaTypeDialog(Activity activity, int which) {
        switch (which) {
            case 0: { //shoot
                // Makes the file URI the camera will write to; when it comes back null, no capture
                // activity is launched.
                currentUri = getOutputMediaFileUriWithAlert(activity);
                if (currentUri != null) {
                    // The camera writes to currentUri rather than returning data. The duration
                    // limit is in seconds (120 is two minutes), and quality 1 asks for high
                    // quality.
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .putExtra("return-data", false)
                        .putExtra(MediaStore.EXTRA_OUTPUT, currentUri)
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                    activity.startActivityForResult(intent, MediaGetter.CAPTURE_MEDIA_REQUEST_ID);
                }
            }
            break;
            case 1: { //choose existing
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                int request_code = MediaGetter.CHOOSE_MEDIA_REQUEST_ID;
                activity.startActivityForResult(intent, request_code);
                // now we have to wait for the result
            }
            break;
            // Last case, so no break is needed.
            case 2: {
                final GetVideoUrlActivity.ActivityLauncher launcher = GetVideoUrlActivity.newLauncher();
                launcher.launchForResults(activity, CHOOSE_VIDEO_URL);
            }
        }
    }

    @Override
    public  MediaNugget _handleResults (int requestCode, int resultCode, Intent data) throws MediaGetter.IncompatableTypeException{
        MediaNugget nugget = null;
        if (resultCode == Activity.RESULT_OK ){
            if (requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID && data != null ){// result from selection
                fileUri = data.getData();
                if (fileUri != null) {
                    nugget = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.VIDEO));
                }
            } else if (requestCode == CHOOSE_VIDEO_URL) {
                String url = data.getStringExtra("url");
                if (url != null) {
                    nugget = new MediaNuggetUrl(url);
                }
            } else if (requestCode == MediaGetter.CAPTURE_MEDIA_REQUEST_ID){// result from shoot
                // Asks the media scanner to index the newly recorded file before its URI is handed
                // on. currentUri is then cleared, so a later capture result cannot reuse an old
                // URI.
                BaseApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, currentUri));
                fileUri = currentUri;
                currentUri = null;
                if (fileUri != null) {
                    nugget = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.VIDEO));
                }
            }
        }

        return nugget;
    }

    final static public Parcelable.Creator<VideoGetter> CREATOR
        = new Parcelable.Creator<VideoGetter>() {
        public VideoGetter createFromParcel(Parcel in) {
            return new VideoGetter(in);
        }

        public VideoGetter[] newArray(int size) {
            return new VideoGetter[size];
        }
    };
}
