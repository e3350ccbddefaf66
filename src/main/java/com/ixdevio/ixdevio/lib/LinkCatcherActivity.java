/*
 * Opens an item from a VIEW link: it logs in through LogIner, then takes the second path segment
 * of the link's URI as a scid and launches NodeLauncherActivity for it. A cancelled login result
 * finishes the screen; any other result runs loggedIn.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.util.LogIner;

import java.util.List;

public class LinkCatcherActivity extends ActivityBasedIxdevioActivity implements LogIner.LogInerHandler {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);

        LogIner li = new LogIner(this, this);
        li.logIn(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();// if the user canceled shutdown too.
        } else {
            loggedIn();
        }
    }

    @Override
    public void loggedIn() {
        Intent inIntent = getIntent();
        String intentAction = inIntent.getAction();
        // Only VIEW intents with two or more path segments are handled; e.g. a path /n/abc gives
        // segments [n, abc] and scid "abc". Any other intent leaves this screen open.
        if (Intent.ACTION_VIEW.equals(intentAction)) {
            Uri url = inIntent.getData();
            List<String> pathSegs = url.getPathSegments();
            if (pathSegs.size() > 1) {
                NodeLauncherActivity.getLauncher()
                        .addScid(pathSegs.get(1))
                        .launch(this);
                finish();
            }
        }
    }
}
