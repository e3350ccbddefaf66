package com.ixdevio.activity.bases;

import android.app.Activity;

import com.ixdevio.slidingmenu.MySlidingMenu;

/**
 * What the header bar, the sliding menu and the clickers need from a screen, whichever of the two
 * bases (ActivityBasedIxdevioActivity, FragmentBasedIxdevioActivity) it extends. Implementations
 * are activities, so callers may also cast them to Activity.
 */
public interface IxdevioActivity {

    /**
     * @return the activity itself
     */
    Activity getActivity();

    /**
     * Called when the user leaves the screen through Back or the header's back button.
     */
    void handleUserExit();

    /**
     * @return the sliding menu of the current content view, or null if the screen has none
     */
    MySlidingMenu getMenu();

    /**
     * Replaces the content with the empty-content layout showing the given string.
     */
    void setEmptyView(int emptyStringID);

    void finish();
}
