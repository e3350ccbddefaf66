/*
 * Builds a two-button alert and forwards each button press to the host activity, which onAttach
 * keeps as the listener. The fragment does not log out itself; the host decides what a positive or
 * negative answer does.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to confirm logging out. The hosting activity must implement the listener (both
 * activity bases do), or onAttach throws.
 */
public class LogOutConfirmationDialogFragment extends DialogFragment {

    public interface LogOutConfirmationDialogFragmentListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set only in onAttach; both button handlers use it unchecked, so it must be set before either
     * button is pressed.
     */
    private LogOutConfirmationDialogFragmentListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes the fragment itself so the host can tell which dialog answered.
                        mListener.onDialogPositiveClick(LogOutConfirmationDialogFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel reports too, so the host hears both answers, not only the
                        // positive one.
                        mListener.onDialogNegativeClick(LogOutConfirmationDialogFragment.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time, with a message naming the
            // activity, instead of later at the first click.
            mListener = (LogOutConfirmationDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LogOutConfirmationDialogFragmentListener");
        }
    }
}
