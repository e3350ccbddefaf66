package com.ixdevio.clickers;

import android.content.Intent;
import android.view.View;

import com.ixdevio.ixdevio.lib.UserProfileActivity;

/**
 * A UserClicker is a class that is attached to a view such that clicking on that view will take
 * you to that user's public profile.
 */
public class UserClicker implements View.OnClickListener {

    private final String uuid;
    private boolean oneTimeDisable = false;

    public UserClicker(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Suppresses only the next click. The click after that opens the profile again.
     */
    public void disableOnce() {
        oneTimeDisable = true;
    }

    @Override
    public void onClick(View v) {
        if (oneTimeDisable) {
            oneTimeDisable = false;
        } else {
            Intent intent = new Intent(v.getContext(), UserProfileActivity.class);
            // The profile to open is passed under the "uuid" extra.
            intent.putExtra("uuid", uuid);
            v.getContext().startActivity(intent);
        }
    }
}
