/*
 * Builds a titled OK alert about an unreachable server. A flag, set before showing and kept in the
 * saved-state bundle across recreation, makes both the OK button and a cancel such as Back finish
 * the host through finishHostIfSet.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that a request failed for lack of a network. With setFinishesActvity(true), closing
 * the alert (OK or Back) also finishes the host activity.
 */
public class NetworkErrorDialogFragment extends DialogFragment {

    private static final String STATE_FINISHES_ACTIVITY = "finishesActivity";

    /**
     * False by default, so the alert alone closes unless setFinishesActvity(true) was called
     * before it is shown.
     */
    private boolean finishesActivity = false;

    public void setFinishesActvity(boolean finishesActivity) {
        this.finishesActivity = finishesActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with the field false, so the saved value is read back; the
        // current value is the fallback when the key is absent.
        if (savedInstanceState != null) {
            finishesActivity = savedInstanceState.getBoolean(STATE_FINISHES_ACTIVITY, finishesActivity);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_error_title)
                .setMessage("Could not reach the server. Please check your network connection and try again.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A press of OK does not go through onCancel, so the host is finished here
                        // as well.
                        finishHostIfSet();
                        NetworkErrorDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FINISHES_ACTIVITY, finishesActivity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back cancels without touching the OK handler, so the flag is checked here too.
        finishHostIfSet();
    }

    private void finishHostIfSet() {
        // getActivity is null once the fragment is detached; then nothing is finished.
        if (finishesActivity && getActivity() != null) {
            getActivity().finish();
        }
    }
}
