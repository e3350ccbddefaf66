/*
 * Item-list dialog for choosing how to pick an image, with the title and the click handling both
 * supplied by the host activity, which is cast to the listener in onAttach.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChooseImagePickerTypeDialogFragment extends DialogFragment {

    /**
     * Public tag for callers to use when showing or finding this dialog.
     */
    public static String DIALOG_TAG = "choose_image_picker_type";

    public interface ChooseImagePickerTypeDialogFragmentListener {
        public int getTitleString();
        public void onClick( int which );
    }

    ChooseImagePickerTypeDialogFragmentListener mListener;

    public static ChooseImagePickerTypeDialogFragment newInstance() {

        ChooseImagePickerTypeDialogFragment f = new ChooseImagePickerTypeDialogFragment();

        return f;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( getActivity() )
                .setTitle( mListener.getTitleString() )
                .setItems( R.array.profile_thumb_options, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // The raw row index is passed on, so the listener must interpret it by the
                        // order of R.array.profile_thumb_options.
                        mListener.onClick( which );
                    }
                });
        return myAlertDialog.create();
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        // The host activity must implement the listener or attaching fails with
        // ClassCastException.
        try {
            mListener = (ChooseImagePickerTypeDialogFragmentListener)activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString()
                    + " must implement ChooseImagePickerTypeDialogFragmentListener" );
        }
    }
}
