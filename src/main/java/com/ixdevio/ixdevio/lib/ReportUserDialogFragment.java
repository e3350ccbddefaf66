/*
 * Shows a one-item list whose label comes from the report_user string; tapping it hands this
 * fragment to the listener that onAttach took from the host activity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Overflow menu of another user's profile, offering to report the user. The hosting activity must
 * implement the listener, or onAttach throws.
 */
public class ReportUserDialogFragment extends DialogFragment {

    public interface ReportUserDialogListener {
        public void onReportUserDialogClick(DialogFragment dialog);
    }

    /**
     * Null until onAttach runs; the item handler calls it without a check.
     */
    private ReportUserDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = { getString(R.string.report_user) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is ignored, since the list has only one entry.
                        mListener.onReportUserDialogClick(ReportUserDialogFragment.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with the activity's name so a host lacking the interface is reported at
            // attach time.
            mListener = (ReportUserDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ReportUserDialogListener");
        }
    }
}
