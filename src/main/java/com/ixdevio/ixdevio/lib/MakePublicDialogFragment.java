package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirms making an item public. The choice goes to the host activity, which must implement
 * MakePublicDialogFragmentListener.
 */
public class MakePublicDialogFragment extends DialogFragment {

    public interface MakePublicDialogFragmentListener {
        public void onMakePublicPositiveClick(DialogFragment dialog);
        public void onMakePublicNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    MakePublicDialogFragmentListener mListener;

    // We use onAttach() to instantiate the MakePublicDialogFragmentListener so we can send events to the host and ensure that the parent activity has implemented this callback interface.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Casting on attach makes a wrong host fail immediately rather than on the first
            // click.
            mListener = (MakePublicDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement MakePublicDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Back or an outside touch cancels without calling either listener method. Either button
        // also dismisses the dialog.
        builder.setTitle(R.string.make_public_title)
                .setMessage(R.string.make_public_message)
                        // Add action buttons
                .setPositiveButton(R.string.make_public_comfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onMakePublicPositiveClick(MakePublicDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.make_public_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The negative choice is reported too, so the host can react to an
                        // explicit refusal.
                        mListener.onMakePublicNegativeClick(MakePublicDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
