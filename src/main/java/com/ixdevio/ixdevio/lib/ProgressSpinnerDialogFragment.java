/*
 * Shows an indeterminate progress dialog with a message, and cancels a FileLauncher download when
 * the user cancels the dialog. The message travels in the arguments bundle and is read in
 * onCreate. Cancelability is set on the fragment when it is created. The downloader is attached
 * afterwards with setFileDownloader.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FileLauncher;

public class ProgressSpinnerDialogFragment extends DialogFragment {

    private static final String ALERT_MESSAGE_EXTRA = "01";

    private String message;
    /**
     * Held only in this field and not in the arguments, so a fragment the system recreates has
     * none, and cancelling it stops nothing.
     */
    private FileLauncher fileDownloader = null;

    public ProgressSpinnerDialogFragment() {
    }

    public static ProgressSpinnerDialogFragment newInstance(int messageResId, boolean isCancelable) {
        String message = BaseApplication.getContext().getResources().getString(messageResId);
        return ProgressSpinnerDialogFragment.newInstance(message, isCancelable);
    }

    public static ProgressSpinnerDialogFragment newInstance(String message, boolean isCancelable) {
        ProgressSpinnerDialogFragment frag = new ProgressSpinnerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ALERT_MESSAGE_EXTRA, message);
        frag.setArguments(args);
        // DialogFragment is cancelable by default, so only the false case needs setting.
        if(isCancelable == false){
            frag.setCancelable(false);
        }
        return frag;
    }

    public void setFileDownloader(FileLauncher fileDownloader){
        this.fileDownloader = fileDownloader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString(ALERT_MESSAGE_EXTRA);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a cancel reaches this method; dismissing the dialog from code does not.
        if(fileDownloader != null){
            fileDownloader.cancelDownload();
        }
    }
}
