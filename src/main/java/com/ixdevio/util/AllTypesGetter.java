/*
 * A MediaGetter that skips its type chooser and opens the system content picker for any openable
 * file, then wraps the picked Uri in a MediaNuggetUri. execute reports choice 0 to the listener as
 * though the user had picked it, and _handleResults reads the picker's result back under the same
 * request id.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;

/**
 * Lets the user pick openable content of any type.
 */
public class AllTypesGetter extends MediaGetter {

    public AllTypesGetter(){}

    public AllTypesGetter(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild the getter from a Parcel through the Parcel constructor.
     */
    public final static Parcelable.Creator<AllTypesGetter> CREATOR
            = new Parcelable.Creator<AllTypesGetter>() {

        @Override
        public AllTypesGetter createFromParcel(Parcel in) {
            return new AllTypesGetter(in);
        }

        @Override
        public AllTypesGetter[] newArray(int size) {
            return new AllTypesGetter[size];
        }
    };

    //this will cause the typesGetter to launch right away (bypassing the next chooser)
    @Override
    public void execute(ChooseMediaDialogListener activity){
        activity.onChooseMediaDialogClick(0);
    }

    @Override
    public void handleMediaTypeDialog(Activity activity, int which){

        // which is not used; the same picker intent is built for every choice.
        final Intent intent = new Intent();

        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        activity.startActivityForResult(intent, MediaGetter.CHOOSE_MEDIA_REQUEST_ID);
    }

    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode, Intent data) throws IncompatableTypeException {
        MediaNugget retV = null;

        // Returns null when the picker was cancelled, when the request id differs, or when no Uri
        // came back; a Uri that is returned is also kept in the inherited fileUri field.
        if(resultCode == Activity.RESULT_OK){

            if (requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID) {
                if(data != null){
                    fileUri = data.getData();
                    if(fileUri != null){
                        retV = new MediaNuggetUri(fileUri, null);
                    }
                }
            }
        }

        return retV;
    }


}
