/*
 * Serves as the launch screen: it counts launches, starts a login through LogIner, and once logged
 * in routes to CollectionsActivity or ActivitiesActivity depending on the run count. A login
 * screen's result arrives in onActivityResult, where a cancel finishes this screen and any other
 * result calls loggedIn. fromLogin lets onRestart keep the screen alive once after such a result;
 * any other restart finishes it. HockeyApp update checks are registered in onCreate and
 * unregistered on pause and destroy, while crash checks run on each resume.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.MyMixPanel;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class HomeScreenActivity  extends ActivityBasedIxdevioActivity implements LogIner.LogInerHandler, AlertDialogFragment.AlertDismmisedHandler {

    /**
     * Intent extra key; when true it lets this screen start even when it is not the root of its
     * task.
     */
    public static String OK_TO_RELAUNCH_EXTRA="otre";

    boolean fromLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so it is already false when the base onCreate runs.
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);
        MyMixPanel.newEvent("Launched App").queue(this);


        // Launched on top of an existing task without the extra, the screen closes at once and
        // skips the run count, login and update check below.
        if (!isTaskRoot() && !getIntent().getBooleanExtra(OK_TO_RELAUNCH_EXTRA, false)) {
            finish();
            return;
        }

        // Incremented before login starts, so loggedIn reads the count that includes this launch.
        PersistedData.makePersistedData().incrementRunCount().commit();

        BaseApplication.getContext();

        LogIner li = new LogIner(this, this);
        li.logIn(false);

        checkForUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();

        checkForCrashes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (!fromLogin) {
            finish();
        }
        // Reset after the check, so one login result covers only a single restart.
        fromLogin = false;


    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterManagers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterManagers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fromLogin = true;
        if (resultCode == RESULT_CANCELED) {
            finish();// if the user canceled shutdown too.
        } else {
            loggedIn();
        }
    }

    @Override
    public void loggedIn() {

        MyMixPanel.setupForCurrentUser();

        PersistedData pd = PersistedData.makePersistedData();
        // A count of exactly 1 opens CollectionsActivity; any other count, e.g. 3, opens
        // ActivitiesActivity with the Logged parse type and the current user's uuid.
        if (pd.getRunCount() == 1) {
            CollectionsActivity.getLauncher().launch(this);
        } else {
            Intent intent = new Intent(this, ActivitiesActivity.class);
            intent.putExtra("parse_type", ActivityAdapter.ParsingFor.Logged);
            intent.putExtra("uuid", PassportUser.getLoggedInUserUuid());
            startActivity(intent);


        }
    }


    //// ----- alertdialog listener
    @Override
    public void alertDismissed(String tag) {
        finish();
    }


    ///////////////// Stuff from hockeyapp

    private void checkForCrashes() {
        CrashManager.register(this);
    }

    private void checkForUpdates() {
        UpdateManager.register(this);
    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

}
