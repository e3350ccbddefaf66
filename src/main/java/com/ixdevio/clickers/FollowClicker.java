/*
 * Handles follow and unfollow taps for one user. A follow goes straight to a new FollowAPI with
 * the shared updater as listener. An unfollow first opens a non-cancelable confirmation dialog and
 * locks screen orientation; the dialog callbacks then unfollow or restore the button, and unlock
 * orientation. The View path drives a ToggleButton, while the boolean path keeps the logged-in
 * user's cached followed-uuid list in step instead. onClickType and isActivityUnfollow record
 * which path opened the dialog, so the callbacks act on the matching state.
 */
package com.ixdevio.clickers;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.widget.ToggleButton;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.UuidListList;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UnfollowDialogFragment;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;

import java.util.List;

public class FollowClicker implements View.OnClickListener, UnfollowDialogFragment.UnfollowDialogFragmentListener {

    private final IxdevioActivity activity;
    private final UserInfo user;
    private final FollowAPI.postFollowEventUpdater updater;
    private final FollowAPI.FOLLOW_TYPE type;
    private boolean isActivityUnfollow = false;
    private ToggleButton b = null;
    /**
     * Values stored in onClickType: type1 for the ToggleButton path, type2 for the boolean path.
     */
    private static int type1 = 0, type2 = 1;
    private int onClickType;


    public FollowClicker(IxdevioActivity activity, UserInfo user, FollowAPI.postFollowEventUpdater updater, FollowAPI.FOLLOW_TYPE type) {
        this.activity = activity;
        this.user = user;
        this.updater = updater;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        // Kept for the dialog callbacks, which change its text and checked state; the view must be
        // a ToggleButton or the cast throws.
        b = (ToggleButton) v;
        FollowAPI api = new FollowAPI(activity.getActivity());
        api.setListener(updater);
        if (b.getText().equals("Follow")) {
            api.follow(user.getUserUUID(), type);
        } else {
            onClickType = type1;
            isActivityUnfollow = false;
            showUnfollowDialog();
        }
    }

    public void onClick(boolean userFocus) {
        FollowAPI api = new FollowAPI(this.activity.getActivity());
        api.setListener(this.updater);
        String userUuid = PassportUser.getLoggedInUserUuid();
        // The logged-in user's cached list of followed uuids, keyed by the ufbup_ prefix plus that
        // user's uuid; this path updates it locally alongside the API call.
        List<String> usersIFollow = UuidListList.getInstance().getList("ufbup_" + userUuid);
        if (userFocus) {
            usersIFollow.add(this.user.getUserUUID());
            api.follow(this.user.getUserUUID(), this.type);
        } else {
            onClickType = type2;
            isActivityUnfollow = true;
            showUnfollowDialog();
        }
    }

    public void showUnfollowDialog() {
        DialogFragment newFragment = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.USER_TYPE, user.getDisplayName());
        ((UnfollowDialogFragment) newFragment).setListener(this);
        newFragment.setCancelable(false);
        // The activity must also be an android.app.Activity for this cast. The dialog is not
        // cancelable, so one of its buttons must end it and unlock rotation.
        newFragment.show(((Activity) activity).getFragmentManager(), "UnfollowDialogFragment");
        disableRotation();
    }

    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        FollowAPI api = new FollowAPI(activity.getActivity());
        api.setListener(updater);
        if (onClickType == type1) {
            api.unFollow(user.getUserUUID(), type);
            b.setText(R.string.followBtnText);
        } else {
            String userUuid = PassportUser.getLoggedInUserUuid();
            List<String> usersIFollow = UuidListList.getInstance().getList("ufbup_" + userUuid);
            usersIFollow.remove(user.getUserUUID());
            api.unFollow(user.getUserUUID(), type);
        }
        enableRotation();
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        if (!isActivityUnfollow) {
            // Cancelling reverts the toggle flip the tap already made and restores the following
            // label; the boolean path has no button to restore.
            b.setChecked(!b.isChecked());
            b.setText(R.string.followingBtnText);
        }
        enableRotation();
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {

    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {

    }

    private void disableRotation() {
        // Locks the requested orientation to the display's current rotation until enableRotation
        // resets it to unspecified.
        final int rotation = activity.getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    private void enableRotation() {
        activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
