package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;

/**
 * Delete confirmation. The hosting activity must implement the listener, or onAttach throws.
 */
public class DeleteConfirmationDialogFragment extends DialogFragment {
    /**
     * Body text travels in the arguments, which the framework restores when it recreates the
     * fragment.
     */
    private static final String ALERT_TYPE_NAME_EXTRA = "01";

    private String bodyText;

    private DeleteConfirmationDialogFragmentListener mListener;

    public static DeleteConfirmationDialogFragment newInstance(String type) {
        DeleteConfirmationDialogFragment f = new DeleteConfirmationDialogFragment();

        Bundle args = new Bundle();
        // For example, type "folder" gives "Are you sure you want to delete this folder? ...".
        args.putString(ALERT_TYPE_NAME_EXTRA, String.format("Are you sure you want to delete this %s?  All of its contents will be deleted.", type));
        f.setArguments(args);

        return f;
    }

    public static DeleteConfirmationDialogFragment newInstance(Node node) {
        DeleteConfirmationDialogFragment f = new DeleteConfirmationDialogFragment();

        String body;
        // Type 0 and 1 have their own prompts. Other types append the lower-cased display text
        // resource of the node plus "?".
        if (node.getType() == Node.POD_TYPE) {
            body = BaseApplication.getContext().getResources().getString(R.string.delete_pod_prompt);
        } else if (node.getType() == Node.FOLDER_TYPE) {
            body = BaseApplication.getContext().getResources().getString(R.string.delete_folder_prompt);
        } else {
            body = BaseApplication.getContext().getResources().getString(R.string.delete_item_prompt1) + BaseApplication.getContext().getResources().getString(node.getDisplayText(true)).toLowerCase() + "?";
        }

        Bundle args = new Bundle();
        args.putString(ALERT_TYPE_NAME_EXTRA, body);
        f.setArguments(args);

        return f;
    }

    public static DeleteConfirmationDialogFragment newInstance(int resourceId) {
        DeleteConfirmationDialogFragment f = new DeleteConfirmationDialogFragment();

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
        // Read here, before onCreateDialog uses it.
        bodyText = args.getString(ALERT_TYPE_NAME_EXTRA);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(bodyText)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes the fragment itself, so one listener can tell dialogs apart.
                        mListener.DeleteConfirmed(DeleteConfirmationDialogFragment.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mListener.DeleteCanceled(DeleteConfirmationDialogFragment.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DeleteConfirmationDialogFragmentListener)activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity and the required interface.
            throw new ClassCastException(activity.toString() + " must implement DeleteConfirmationDialogFragmentListener");
        }
    }

    public interface DeleteConfirmationDialogFragmentListener {
        public void DeleteConfirmed(DialogFragment fragment);
        public void DeleteCanceled(DialogFragment fragment);
    }
}
