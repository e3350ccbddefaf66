package com.ixdevio.clickers;

import android.app.Activity;
import android.view.View;

import com.ixdevio.ixdevio.lib.UserListActivity;

/**
 * Sends user to the list of users followed by a user, or the list of users that follow that user
 * based on value of `followed`.
 */
public final class UserListClicker implements View.OnClickListener {

    private final String uuid;
    private final boolean followed;
    private final Activity activity;

    /**
     * Create a UserListClicker instance.
     *
     * @param activity to launch the new activity from
     * @param uuid     of the user to list followers for
     * @param followed true if listing users followed, false if listing followers
     */
    public UserListClicker(Activity activity, String uuid, boolean followed) {
        this.activity = activity;
        this.uuid = uuid;
        this.followed = followed;
    }

    @Override
    public void onClick(View v) {
        // Every click builds a launcher from the stored uuid and flag. It launches from the
        // activity given at construction, not from v's context.
        UserListActivity.getLauncher(uuid, followed).launch(activity);
    }
}
