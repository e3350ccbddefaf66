/*
 * A base activity that nests each content layout inside a shared frame with a header bar and a
 * divider, attaches a sliding menu, reports its start and stop to ActivityCounter, and offers
 * progress dialogs, a logout confirmation and an empty-content screen. onCreate sets the theme and
 * then _OnCreate runs super.onCreate and IxdevioActivityHelper.finishIfLoggedOut. Each
 * setContentView either wraps the view through IxdevioActivityHelper.wrapInBaseLayout or, after
 * SetFullScreen, sets it directly, and both paths then call enableSlidingMenu. The flags
 * doHbDefault, headerBarType, shouldHavePullout and fullScreen are read during setContentView, so
 * subclasses must set them before that call. Static helpers build touch-area expanders, temporary
 * JPEG files and EmptyViewParams.
 */
package com.ixdevio.activity.bases;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.FolderNodeActivity;
import com.ixdevio.ixdevio.lib.LogOutConfirmationDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.util.TempFileCreator;
import com.ixdevio.views.HeaderBarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityBasedIxdevioActivity extends Activity implements IxdevioActivity,
        LogOutConfirmationDialogFragment.LogOutConfirmationDialogFragmentListener {
    /**
     * Dialog ids for onCreateDialog, each one above the previous, giving 5, 6, 7 and 8.
     */
    public static final int DIALOG_ID_DOWNLOADING = 5;
    public static final int DIALOG_ID_SINGING_IN = DIALOG_ID_DOWNLOADING + 1;
    public static final int DIALOG_ID_SINGING_UP = DIALOG_ID_SINGING_IN + 1;
    public static final int DIALOG_ID_IMAGE_SELECTION_TYPE = DIALOG_ID_SINGING_UP + 1;

    /**
     * Builds a runnable that enlarges the touch area of a view.
     *
     * @param parent The parent view
     * @param delegate The view for which we want to provide a delegate
     */
    public static Runnable getTouchDelegateAction(final View parent, final View delegate, final int  topPadding,
            final int bottomPadding, final int leftPadding, final int rightPadding) {
        // The hit rect is read only when the runnable runs, so it should run after the delegate is
        // laid out, for example through parent.post; before layout getHitRect gives an empty rect.
        return new Runnable() {
            @Override
            public void run() {
                Rect touchRect = new Rect();
                delegate.getHitRect(touchRect);
                // Negative paddings count as zero. Only the top is clamped at 0, so with top 10
                // and padding 25 the top becomes 0 rather than -15, while the other edges may
                // extend past the parent.
                touchRect.top = Math.max(0, touchRect.top - Math.max(0, topPadding));
                touchRect.bottom += Math.max(0, bottomPadding);
                touchRect.left -= Math.max(0, leftPadding);
                touchRect.right += Math.max(0, rightPadding);

                TouchDelegate touchDelegate = new TouchDelegate(touchRect , delegate);
                // A view holds a single touch delegate, so running a second such runnable on the
                // same parent replaces the first.
                parent.setTouchDelegate(touchDelegate);
            }
        };

    }

    public static EmptyViewParams newEmptyViewParam(final int emptyStringResourceID) {
        return new EmptyViewParams(emptyStringResourceID);
    }

    /**
     *
     * @param bitmap The bitmap available from a UI element
     * @return A temporary JPEG file holding the bitmap, or null on failure
     */
    public static File getThumbJPGFile(final Bitmap bitmap) {
        // TempFileCreator supplies the target file with a .jpg suffix, and the bitmap is written
        // into it.
        File pngFile = new TempFileCreator().setSuffix(".jpg").createOutputMediaFile();
        try {
            OutputStream out;
            out = new FileOutputStream(pngFile);

            // Quality 90 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.close();
            return pngFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file cannot be opened or closing fails, so callers must handle null.
        return null;

    }
    public void createLogoutDialog() {
        DialogFragment newFragment = new LogOutConfirmationDialogFragment();
        // The fragment reports its buttons back to this activity through the onDialogPositiveClick
        // and onDialogNegativeClick callbacks.
        newFragment.show(getFragmentManager(), "logout");
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog) {
        IxdevioActivityHelper.logOut(this);
    }

    @Override
    public void onDialogNegativeClick(final DialogFragment dialog) {
        dialog.dismiss();
    }
    /**
     * Values for the empty-content screen that IxdevioActivityHelper.fillEmptyView reads. The
     * constructor is private, so instances come from newEmptyViewParam, and each setter returns
     * this so calls can be chained.
     */
    public static class EmptyViewParams {

        /**
         * -1 is the value when no add-prompt string has been set.
         */
        private int addPromptStringResourceID = -1;
        private final int emptyStringResourceID;
        private String subtitleString = "";
        private int subtitleViewID = R.layout.list_header_grouped_modules;
        private String thumbUrl = "";

        private EmptyViewParams(final int emptyStringResourceID) {
            this.emptyStringResourceID = emptyStringResourceID;
        }

        public int getAddPromptStringResourceID() {
            return addPromptStringResourceID;
        }

        public EmptyViewParams setAddPromptStringResourceID(final int
                                                                    appPromptStringResourceID) {
            addPromptStringResourceID = appPromptStringResourceID;
            return this;
        }

        public int getEmptyStringResourceID() {
            return emptyStringResourceID;
        }

        public String getSubtitleString() {
            return subtitleString;
        }

        public EmptyViewParams setSubtitleString(final String subtitleString) {
            this.subtitleString = subtitleString;
            return this;
        }

        public int getSubtitleViewID() {
            return subtitleViewID;
        }

        public EmptyViewParams setSubtitleViewID(final int subtitleViewID) {
            this.subtitleViewID = subtitleViewID;
            return this;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public EmptyViewParams setThumbUrl(final String thumbUrl) {
            // A null argument is ignored and the previous value is kept, so getThumbUrl never
            // returns null and starts as an empty string.
            if (thumbUrl != null) {
                this.thumbUrl = thumbUrl;
            }
            return this;
        }

    }

    /**
     * Read by _setContentView and enableSlidingMenu, so changes only take effect on a later
     * setContentView.
     */
    protected boolean doHbDefault = true;

    /**
     * Assigned by enableSlidingMenu. It stays null until content is set or when shouldHavePullout
     * is false.
     */
    protected MySlidingMenu menu_2 = null;

    protected boolean shouldHavePullout = true;

    protected HeaderBarView.HeaderBarTypes headerBarType = HeaderBarView.HeaderBarTypes.IXDEVIO_PLAYER;
    protected boolean checkLoggedIn = true;
    private HeaderBarView headerBar = null;
    private View divider = null;
    private CharSequence title = null;
    private boolean fullScreen = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate, which runs inside _OnCreate.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        _OnCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the shared count follows how many activities are
        // started.
        ActivityCounter.incrementActCount();
    }

    @Override
    protected void onResume() {
        // Rebuilds the options menu on every resume so it reflects any state changed while the
        // activity was away.
        invalidateOptionsMenu();
        super.onResume();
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
        // The full-screen path never sets headerBar or divider. If no wrapped layout was set
        // earlier they stay null, and hideDivider and setDividerColor then do nothing.
        if (!fullScreen) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View insertView = inflater.inflate(layoutResID, null, false);
            _setContentView(insertView);
        } else {
            super.setContentView(layoutResID);
            enableSlidingMenu();
        }
    }

    /**
     * Injects a content view nested inside the standard ixdevio structure.
     */
    @Override
    public void setContentView(final View embedView) {
        if (!fullScreen) {
            _setContentView(embedView);
        } else {
            super.setContentView(embedView);
            enableSlidingMenu();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        ProgressDialog progress = null;
        // Only the three progress ids build a dialog, and every other id, including
        // DIALOG_ID_IMAGE_SELECTION_TYPE, returns null.
        switch (id) {

            case DIALOG_ID_DOWNLOADING:
                progress = new ProgressDialog(this);
                progress.setMessage(getResources().getString(R.string.downloading));
                break;
            case DIALOG_ID_SINGING_IN:
                progress = new ProgressDialog(this);
                progress.setMessage("Signing in");
                break;
            case DIALOG_ID_SINGING_UP:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.creating_user));
                break;
            default:
                break;
        }
        return progress;
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The title is kept so a later _setContentView can apply it to its new header bar. A
        // setTitle before setContentView still reaches the header.
        if (headerBar != null) {
            headerBar.setTitle(title);
            this.title = title;
        } else {
            super.setTitle(title);
            this.title = title;
        }
    }

    /**
     * Runs the same creation steps as onCreate but does not set the Holo theme.
     */
    public void onCreateAsDialog(final Bundle savedInstanceState) {
        _OnCreate(savedInstanceState);
    }

    private void _OnCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkLoggedIn is read here during creation, so a subclass must change it before onCreate
        // runs.
        IxdevioActivityHelper.finishIfLoggedOut(this, checkLoggedIn);
    }

    /**
     * Affects only later setContentView calls, so it must come before the layout is set.
     */
    public void SetFullScreen() {
        fullScreen = true;
    }

    private void _setContentView(final View embedView) {
        // The stored title is passed along so that a setTitle made before this call appears on the
        // new header.
        final LinearLayout baseLayout = IxdevioActivityHelper.wrapInBaseLayout(this, embedView,
                headerBarType, doHbDefault, title);

        // Header and divider references are replaced on each call, so they always point into the
        // most recently wrapped layout.
        headerBar = (HeaderBarView) baseLayout.findViewById(R.id.headerBar);
        divider = baseLayout.findViewById(R.id.divider);

        super.setContentView(baseLayout);
        enableSlidingMenu();
    }

    /**
     * @param scid The scid of the node to be launched
     */
    protected void launchNode(final String scid) {
        // The progress layout fills the screen while the launcher starts the node.
        setContentView(R.layout.small_progress_bar);
        FolderNodeActivity.getLauncher(scid).launch(ActivityBasedIxdevioActivity.this);
    }

    public void setShouldHavePullout(final boolean shouldHavePullout) {
        this.shouldHavePullout = shouldHavePullout;
    }

    public void hideDivider() {
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    public void setDividerColor(final int color) {
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
    }

    public HeaderBarView getHeaderBar() {
        return headerBar;
    }

    public HeaderBarView.HeaderBarTypes getHeaderBarType() {
        return headerBarType;
    }

    public void setEmptyView(final EmptyViewParams params) {

        // This goes through the overridden setContentView, so the empty layout is wrapped or
        // full-screen under the same rules as other content.
        setContentView(R.layout.activity_empty_content);
        IxdevioActivityHelper.fillEmptyView(this, params);
        enableSlidingMenu();
    }

    private void enableSlidingMenu() {
        // Each call builds a new menu and overwrites menu_2.
        if (shouldHavePullout) {
            BaseApplication app = BaseApplication.getContext();
            menu_2 = app.makeSlidingMenu(this);
        }
    }

    protected File getThumbImageFromUI(final ImageView iv) {
        Drawable iamgeViewsDrawable =  iv.getDrawable();
        // The image view must hold a BitmapDrawable, because any other drawable type makes the
        // cast throw.
        Bitmap bitmap = ((BitmapDrawable)iamgeViewsDrawable).getBitmap();

        return ActivityBasedIxdevioActivity.getThumbJPGFile(bitmap);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * An empty hook that runs after the default back handling has finished the activity.
     */
    @Override
    public void handleUserExit() {
    }

    @Override
    public MySlidingMenu getMenu() {
        return menu_2;
    }

    @Override
    public void setEmptyView(final int emptyStringID) {
        setEmptyView(newEmptyViewParam(emptyStringID));
    }

    private void handleBackPressed() {
        // Back first tries to close the sliding menu. Only when closeMenu returns false does the
        // default back handling and handleUserExit run.
        if (!IxdevioActivityHelper.closeMenu(menu_2)) {
            super.onBackPressed();
            handleUserExit();
        }
    }

}
