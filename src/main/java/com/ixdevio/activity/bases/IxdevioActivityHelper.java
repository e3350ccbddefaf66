package com.ixdevio.activity.bases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.ixdevio.lib.HomeScreenActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.views.HeaderBarView;

/**
 * Code shared by ActivityBasedIxdevioActivity and FragmentBasedIxdevioActivity. The two cannot
 * share a base class, since one extends Activity and the other the support FragmentActivity.
 */
final class IxdevioActivityHelper {

    private IxdevioActivityHelper() {
    }

    /**
     * Call right after super.onCreate.
     */
    static void finishIfLoggedOut(final Activity activity, final boolean checkLoggedIn) {
        PassportServer server = new PassportServer(BaseApplication.getContext());
        // finish() only schedules the close; subclass code after super.onCreate still runs.
        if (checkLoggedIn && !server.isLoggedIn()) {
            activity.finish();
        }
    }

    /**
     * Inflates a fresh activity_base with embedView in its body. The caller keeps the header bar
     * (R.id.headerBar) and the divider (R.id.divider) of the returned layout, then passes the
     * layout to super.setContentView.
     */
    static LinearLayout wrapInBaseLayout(final IxdevioActivity ra, final View embedView,
            final HeaderBarView.HeaderBarTypes headerBarType, final boolean doHbDefault,
            final CharSequence title) {
        LayoutInflater inflater = (LayoutInflater) ra.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout baseLayout = (LinearLayout) inflater
                .inflate(R.layout.activity_base, null, false);

        HeaderBarView headerBar = (HeaderBarView) baseLayout.findViewById(R.id.headerBar);
        headerBar.setViewType(headerBarType);
        // Subclasses clear doHbDefault before setContentView to get a header bar without the back
        // button.
        if (doHbDefault) {
            headerBar.addViewToLeft(headerBar.makeBackButton(ra));
            headerBar.setDefaultSetupDone();
        }
        if (title != null) {
            headerBar.setTitle(title);
        }

        final ViewGroup body = (ViewGroup) baseLayout.findViewById(R.id.screenBody);
        final LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        embedView.setLayoutParams(params);
        body.addView(embedView);
        return baseLayout;
    }

    /**
     * Fills the activity_empty_content layout, which must already be the content view. Any
     * negative empty-string ID hides the text, but the add prompt is hidden only at exactly -1. An
     * unrecognised subtitle layout throws after the stub is already inflated.
     */
    static void fillEmptyView(final Activity activity,
            final ActivityBasedIxdevioActivity.EmptyViewParams params) {
        TextView emptyText = (TextView) activity.findViewById(R.id.empty_act_empty_text_sting);
        if (params.getEmptyStringResourceID() < 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setText(params.getEmptyStringResourceID());
        }

        TextView addPrompt = (TextView) activity.findViewById(R.id.empty_act_add_prompt);
        if (params.getAddPromptStringResourceID() != -1) {
            addPrompt.setText(params.getAddPromptStringResourceID());
        } else {
            addPrompt.setVisibility(View.GONE);
        }

        if (!params.getSubtitleString().isEmpty()) {
            ViewStub albumTitleVS = (ViewStub) activity.findViewById(R.id.subtitle_area);
            albumTitleVS.setLayoutResource(params.getSubtitleViewID());
            View albumTitleRV = albumTitleVS.inflate();
            if (params.getSubtitleViewID() == R.layout.list_header_grouped_modules) {
                TextView albumTitleTV = (TextView) albumTitleRV.findViewById(R.id.albumTitleHeader);
                albumTitleTV.setText(params.getSubtitleString());
            } else if (params.getSubtitleViewID() == R.layout.list_header_audio_album) {
                TextView albumTitleTV = (TextView) albumTitleRV.findViewById(R.id.albumTitleHeader);
                albumTitleTV.setText(params.getSubtitleString());
            } else {
                throw new IllegalArgumentException();
            }

        }
    }

    /**
     * Back first closes an open sliding menu.
     *
     * @return true if it closed the menu, so Back is used up
     */
    static boolean closeMenu(final MySlidingMenu menu) {
        if (menu != null && menu.isMenuShowing()) {
            menu.toggle();
            return true;
        }
        return false;
    }

    /**
     * The log-out dialog's positive answer: logs out, stops the player and restarts the app at
     * HomeScreenActivity.
     */
    static void logOut(final Activity activity) {
        BaseApplication app = (BaseApplication) activity.getApplication();
        app.logOut();

        PersistedData.makePersistedData().putShouldLogIn(false).commit();

        // Checked first because startService would otherwise create the service only to kill it.
        if(MusicPlayerService.isServiceStarted()) {
            Intent intent = new Intent(BaseApplication.getContext(),
                    MusicPlayerService.class);
            intent.setAction(MusicPlayerService.ACTION_KILL_PLAYER);
            activity.startService(intent);
        }
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        // CLEAR_TASK empties the task so Back cannot return to logged-in screens. It only takes
        // effect together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(HomeScreenActivity.OK_TO_RELAUNCH_EXTRA, true);
        activity.startActivity(intent);
        activity.finish();
    }
}
