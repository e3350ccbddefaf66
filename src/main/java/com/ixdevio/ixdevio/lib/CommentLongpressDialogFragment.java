package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Actions offered on a long press of a comment. The chosen action goes to the hosting activity,
 * which must implement LongPressListener.
 */
public class CommentLongpressDialogFragment extends DialogFragment {

    /** The only action: delete the comment that was pressed. */
    public static final int DELETE_ACTION = 0;

    public interface LongPressListener {
        public void onClick(int itemClicketType);
    }

    private LongPressListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = { "Delete" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onClick(DELETE_ACTION);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LongPressListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LongPressListener");
        }
    }
}
