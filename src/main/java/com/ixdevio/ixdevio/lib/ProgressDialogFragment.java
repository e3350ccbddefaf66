/*
 * Wraps an indeterminate spinner ProgressDialog in a DialogFragment. The factory methods store the
 * message text and the title resource id in the arguments bundle, onCreate reads them back, and
 * onCreateDialog builds the dialog from them. Because the values are kept in the arguments, a
 * recreated fragment can build the same dialog again.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.ixdevio.applications.BaseApplication;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ALERT_MESSAGE_EXTRA = "01";
    private static final String ALERT_TITLE_EXTRA = "02";

    private String message;
    private boolean dismissesCaller = false;
    private int titleResId;

    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance(int messageResId, int titleResId) {
        // The resource-id overload resolves the text through the application context when the
        // fragment is created, so the stored argument is the final string.
        String message = BaseApplication.getContext().getResources().getString(messageResId);
        return ProgressDialogFragment.newInstance(message, titleResId);
    }

    public static ProgressDialogFragment newInstance(String message, int titleResId) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ALERT_MESSAGE_EXTRA, message);
        args.putInt(ALERT_TITLE_EXTRA, titleResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString(ALERT_MESSAGE_EXTRA);
        titleResId = getArguments().getInt(ALERT_TITLE_EXTRA);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        // Passing -1 as titleResId shows the dialog without a title; any other value is looked up
        // as a string resource.
        if (titleResId != -1) {
            dialog.setTitle(getString(titleResId));
        }
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
