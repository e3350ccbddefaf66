/*
 * Confirmation dialog for unfollowing either a user or a pod. newInstance puts the type and item
 * title into the arguments, onCreate reads them back, and onCreateDialog builds an AlertDialog
 * whose two buttons call the user or pod callback of a listener, depending on the type.
 * getListener prefers a listener given through setListener over a host activity captured in
 * onAttach. When neither exists, the button handlers call nothing and skip their own dismiss.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class UnfollowDialogFragment extends DialogFragment {

    private static final String TYPE_ARG = "type_arg";
    private static final String ITEM_TITLE_ARG = "itemTitle_arg";

    /**
     * Only USER_TYPE is tested for, and every other type value takes the pod callbacks.
     */
    public static int USER_TYPE = 0;
    public static int POD_TYPE = 1;

    private int type;
    /**
     * mActivityListener is set in onAttach and mViewListener through setListener. getListener
     * decides which one is used.
     */
    UnfollowDialogFragmentListener mActivityListener = null;
    UnfollowDialogFragmentListener mViewListener = null;
    /**
     * Starts empty, so without a title argument the dialog shows no message.
     */
    private String itemTitle = "";

    public interface UnfollowDialogFragmentListener {

        public void onUserPositiveClick(DialogFragment dialog);

        public void onUserNegativeClick(DialogFragment dialog);

        public void onPodPositiveClick(DialogFragment dialog);

        public void onPodNegativeClick(DialogFragment dialog);

    }

    /**
     * Type and title go into the fragment arguments, so they are restored when the system
     * recreates the fragment.
     */
    public static UnfollowDialogFragment newInstance(int type, String itemTitle){
        UnfollowDialogFragment frag = new UnfollowDialogFragment();

        Bundle args = new Bundle();
        args.putInt(TYPE_ARG, type);
        args.putString(ITEM_TITLE_ARG, itemTitle);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        // With no arguments, type keeps its default of 0, which equals USER_TYPE.
        if (args != null) {
            type = args.getInt(TYPE_ARG);
            itemTitle = args.getString(ITEM_TITLE_ARG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.unfollow_title)
                    .setPositiveButton(R.string.unfollow_comfirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Send the positive button event back to the host activity
                            if (getListener() != null) {
                                // For example, a fragment made with POD_TYPE (1) sends a positive
                                // click to onPodPositiveClick.
                                if (type == USER_TYPE) {
                                    getListener().onUserPositiveClick(UnfollowDialogFragment.this);
                                } else {
                                    getListener().onPodPositiveClick(UnfollowDialogFragment.this);
                                }
                                UnfollowDialogFragment.this.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(R.string.unfollow_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Send the negative button event back to the host activity
                            if (getListener() != null) {
                                if (type == USER_TYPE) {
                                    getListener().onUserNegativeClick(UnfollowDialogFragment.this);
                                } else {
                                    getListener().onPodNegativeClick(UnfollowDialogFragment.this);
                                }
                                UnfollowDialogFragment.this.dismiss();
                            }
                        }
                    });

            // The message is the unfollow_message string followed by the title and a question
            // mark, e.g. "…cats?" for the title "cats".
            if (!TextUtils.isEmpty(itemTitle)) {
                builder.setMessage(getResources().getString(R.string.unfollow_message) + itemTitle + "?");
            }

            return builder.create();

    }

    @Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The activity becomes the listener only if it implements the interface, otherwise
            // mActivityListener stays null.
            if(activity instanceof UnfollowDialogFragmentListener){
                mActivityListener = (UnfollowDialogFragmentListener)activity;
            }
        }

    /**
     * The listener from setListener wins. The activity is the fallback, and null means no
     * listener.
     */
    private UnfollowDialogFragmentListener getListener(){
        if(mViewListener != null){
            return mViewListener;
        }
        if(mActivityListener != null){
            return mActivityListener;
        }
        return null;
    }

    /**
     * This listener lives only in the field and not in the arguments, so a recreated fragment
     * falls back to the activity listener.
     */
    public void setListener(UnfollowDialogFragmentListener listener){
        mViewListener = listener;
    }

}
