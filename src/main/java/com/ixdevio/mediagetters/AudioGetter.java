/*
 * Gets an audio item for upload. execute shows a choice dialog, handleMediaTypeDialog turns the
 * user's pick into an activity request, and _handleResults turns the returned result into a
 * MediaNugget typed as audio. A picked file comes back as the intent's data URI. A capture result
 * instead uses the currentUri held by the base class, which is moved to fileUri and then cleared.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;

public class AudioGetter extends MediaGetter {
    private final static int ACTIVITY_RECORD_SOUND = 1;

    public AudioGetter() {}

    //////////////////////////
    // implementation of the Parcelable interface
    public AudioGetter (Parcel incomingParcel) {
        // Restores fileUri and currentUri through MediaGetter; this class adds no parcelled state
        // of its own.
        super(incomingParcel);
    }

    public static final Parcelable.Creator<AudioGetter> CREATOR = new Parcelable.Creator<AudioGetter>() {
        @Override
        public AudioGetter createFromParcel(Parcel source) {
            return new AudioGetter(source);
        }

        @Override
        public AudioGetter[] newArray(int size) {
            return new AudioGetter[size];
        }
    };
    // end of implementation of Parcelable interface
    ////////////////

    @Override
    protected String mediaDirectory () {
        // These three values make the capture file path Music/Ixdevio/AUDIO_<yyyyMMdd_HHmmss>.mp3.
        return  Environment.DIRECTORY_MUSIC;
    }

    @Override
    protected String filenamePrefix () {
        return "AUDIO_";
    }

    @Override
    protected String filenameExtension () {
        return ".mp3";
    }

    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // The listener must also be an Activity, or this cast throws ClassCastException.
        FragmentManager fm = ((Activity)activity).getFragmentManager();
        ChooseMediaDialogFragment.newInstance(R.array.audio_options, R.string.add_audio_title)
                .show(fm, "dialog");
    }

    @Override
    public void handleMediaTypeDialog (Activity activity, int which) {
        Intent intent;
        int request_code;
        // Only option 0 (pick an existing file of any audio type) is handled here; any other index
        // starts nothing.
        switch (which) {
            case 0:
                intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                request_code = MediaGetter.CHOOSE_MEDIA_REQUEST_ID;
                activity.startActivityForResult(intent, request_code);
                break;
        }
    }

    @Override
    public MediaNugget _handleResults (int requestCode, int resultCode, Intent data)
            throws IncompatableTypeException {
        MediaNuggetUri retval = null;
        // Cancelled or failed results yield null, which lets MediaGetter.handleResults fall back
        // to checking the intent's clip data.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID && data != null) {

                // we already checked for null
                //noinspection ConstantConditions
                fileUri = data.getData();
                if (fileUri != null) {
                    retval = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.AUDIO));
                }
            } else if (requestCode == MediaGetter.CAPTURE_MEDIA_REQUEST_ID) {
                // this is to notify the media scanner to scan the file
                BaseApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, currentUri));
                fileUri = currentUri;
                // Clearing currentUri means a second delivery of the same capture result produces
                // no nugget.
                currentUri = null;
                if (fileUri != null) {
                    retval = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.AUDIO));
                }
            }
        }
        return retval;
    }
}
