package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.ixdevio.applications.BaseApplication;

/**
 * Support-library variant. The listener is optional: a target fragment is preferred over the
 * activity, and with neither the buttons just dismiss.
 */
public class DeleteConfirmationDialogSupportFragment extends DialogFragment {
    private static final String ALERT_TYPE_NAME_EXTRA = "01";

    private String bodyText;

    private DeleteConfirmationDialogFragmentListener mListener = null;

    public static DeleteConfirmationDialogSupportFragment newInstance(String type) {
        DeleteConfirmationDialogSupportFragment f = new DeleteConfirmationDialogSupportFragment();

        Bundle args = new Bundle();
        args.putString(ALERT_TYPE_NAME_EXTRA, String.format("Are you sure you want to delete this %s?  All of its contents will be deleted.", type));
        f.setArguments(args);

        return f;
    }

    public static DeleteConfirmationDialogSupportFragment newInstance(String type, Fragment controllerFrag) {
        DeleteConfirmationDialogSupportFragment f = newInstance(type);
        // The request code is fixed; only the target fragment itself is used here.
        f.setTargetFragment(controllerFrag, 99999);
        return f;
    }

    public static DeleteConfirmationDialogSupportFragment newInstance(int bodyTextId, Fragment frag) {
        DeleteConfirmationDialogSupportFragment f = newInstance(bodyTextId);
        f.setTargetFragment(frag, 99999);
        return f;
    }

    public static DeleteConfirmationDialogSupportFragment newInstance(int resourceId) {
        DeleteConfirmationDialogSupportFragment f = new DeleteConfirmationDialogSupportFragment();

        // Resolved once at creation, so the arguments hold the text, not the id.
        String bodyText = BaseApplication.getContext().getResources().getString(resourceId);

        Bundle args = new Bundle();
        args.putString(ALERT_TYPE_NAME_EXTRA, bodyText);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        bodyText = args.getString(ALERT_TYPE_NAME_EXTRA);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(bodyText)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No listener is attached when neither target nor activity implements the
                        // interface.
                        if (mListener != null) {
                            mListener.DeleteConfirmed(DeleteConfirmationDialogSupportFragment.this);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            mListener.DeleteCanceled(DeleteConfirmationDialogSupportFragment.this);
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Target fragment wins when it implements the listener. Otherwise the activity is tried,
        // and failing both mListener stays null.
        if ((getTargetFragment() != null) && (getTargetFragment() instanceof DeleteConfirmationDialogFragmentListener)) {
            mListener = (DeleteConfirmationDialogFragmentListener) getTargetFragment();
        } else if (activity instanceof DeleteConfirmationDialogFragmentListener) {
            mListener = (DeleteConfirmationDialogFragmentListener) activity;
        }
    }

    public interface DeleteConfirmationDialogFragmentListener {
        public void DeleteConfirmed(DialogFragment fragment);
        public void DeleteCanceled(DialogFragment fragment);
    }
}
