/*
 * Shows a single OK alert saying the verification mail went out again.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user that the verification e-mail has been sent again.
 */
public class EmailSentDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has a null listener, so pressing it only closes the alert and nothing reaches the
        // host.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage("A verification e-mail has been sent. Please follow the link in it to verify your account.")
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
