package com.ixdevio.activity.bases;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.LogOutConfirmationDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.views.HeaderBarView;

/**
 * The support FragmentActivity twin of ActivityBasedIxdevioActivity, for screens that host support
 * fragments: each content view is wrapped in the shared layout with a header bar, a divider and a
 * sliding menu. It also receives the logout dialog's button callbacks, since the sliding menu
 * shows that dialog from any screen.
 */
public class FragmentBasedIxdevioActivity extends FragmentActivity implements IxdevioActivity,
        LogOutConfirmationDialogFragment.LogOutConfirmationDialogFragmentListener {

    /**
     * Builds a runnable that enlarges the touch area of a view; see
     * ActivityBasedIxdevioActivity.getTouchDelegateAction.
     */
    public static Runnable getTouchDelegateAction(final View parent, final View delegate, final int topPadding,
            final int bottomPadding, final int leftPadding, final int rightPadding) {
        return ActivityBasedIxdevioActivity.getTouchDelegateAction(parent, delegate, topPadding,
                bottomPadding, leftPadding, rightPadding);
    }

    protected boolean checkLoggedIn = true;
    private MySlidingMenu menu = null;
    private HeaderBarView headerBar = null;
    private CharSequence title = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate in _OnCreate, before any view is inflated.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        _OnCreate(savedInstanceState);
    }

    /**
     * Unlike onCreate, this does not set the theme, so the manifest's theme applies.
     */
    public void onCreateAsDialog(final Bundle savedInstanceState) {
        _OnCreate(savedInstanceState);
    }

    private void _OnCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IxdevioActivityHelper.finishIfLoggedOut(this, checkLoggedIn);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so ActivityCounter can tell when the app leaves or
        // returns to the foreground.
        ActivityCounter.incrementActCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityCounter.decrementActCount();
    }

    /**
     * Injects a content view nested inside the standard ixdevio structure.
     */
    @Override
    public void setContentView(final int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null, false));
    }

    /**
     * Injects a content view nested inside the standard ixdevio structure. The header bar exists
     * before super.setContentView, so onContentChanged can already use it.
     */
    @Override
    public void setContentView(final View embedView) {
        final LinearLayout baseLayout = IxdevioActivityHelper.wrapInBaseLayout(this, embedView,
                HeaderBarView.HeaderBarTypes.IXDEVIO_PLAYER, true, title);
        headerBar = (HeaderBarView) baseLayout.findViewById(R.id.headerBar);

        super.setContentView(baseLayout);
        // The sliding menu is rebuilt on each content change, so menu always refers to the
        // latest one.
        menu = BaseApplication.getContext().makeSlidingMenu(this);
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The title is kept so a later setContentView can apply it to its new header bar.
        if (headerBar != null) {
            headerBar.setTitle(title);
            this.title = title;
        } else {
            super.setTitle(title);
            this.title = title;
        }
    }

    @Override
    public void onBackPressed() {
        if (!IxdevioActivityHelper.closeMenu(menu)) {
            super.onBackPressed();
            handleUserExit();
        }
    }

    /**
     * FragmentActivity hands a result on only to the fragment that asked through
     * Fragment.requestPermissions (its index is in the upper 16 bits of the code). MediaGetter asks
     * through the activity (814, 815) on behalf of the list fragments, so such results are handed
     * on to every attached fragment here.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (((requestCode >> 16) & 0xffff) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog) {
        IxdevioActivityHelper.logOut(this);
    }

    @Override
    public void onDialogNegativeClick(final DialogFragment dialog) {
        dialog.dismiss();
    }

    public HeaderBarView getHeaderBar() {
        return headerBar;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void handleUserExit() {
    }

    @Override
    public MySlidingMenu getMenu() {
        return menu;
    }

    /**
     * Replaces the content with activity_empty_content showing the given string.
     */
    @Override
    public void setEmptyView(final int emptyStringID) {
        setContentView(R.layout.activity_empty_content);
        IxdevioActivityHelper.fillEmptyView(this,
                ActivityBasedIxdevioActivity.newEmptyViewParam(emptyStringID));
    }
}
