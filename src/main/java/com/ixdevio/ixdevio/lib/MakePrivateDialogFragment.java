package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirms making an item private. The choice goes to the host activity, which must implement
 * MakePrivateDialogFragmentListener.
 */
public class MakePrivateDialogFragment extends DialogFragment {

    public interface MakePrivateDialogFragmentListener {
        public void onMakePrivatePositiveClick(DialogFragment dialog);
        public void onMakePrivateNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    MakePrivateDialogFragmentListener mListener;

    // We use onAttach() to instantiate the MakePrivateDialogFragmentListener so we can send events to the host and ensure that the parent activity has implemented this callback interface.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Casting on attach makes a wrong host fail immediately rather than on the first
            // click.
            mListener = (MakePrivateDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement MakePrivateDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Back or an outside touch cancels without calling either listener method. Either button
        // also dismisses the dialog.
        builder.setTitle(R.string.make_private_title)
                .setMessage(R.string.make_private_message)
        // Add action buttons
                .setPositiveButton(R.string.make_private_comfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onMakePrivatePositiveClick(MakePrivateDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.make_private_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The negative choice is reported too, so the host can react to an
                        // explicit refusal.
                        mListener.onMakePrivateNegativeClick(MakePrivateDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
