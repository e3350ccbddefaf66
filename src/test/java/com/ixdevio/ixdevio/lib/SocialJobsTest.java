package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.ixdevio.model.node.Node;
import com.ixdevio.testing.App;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The social jobs (feeds, comments, likes, follows, profiles, reports), each from the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    static int run = (int) (System.currentTimeMillis() % 100000);

    @Test
    public void homeFeedPagesOlderItemsPullsNewerOnesAndOpensAPod() {
        App app = App.signUp("feed_" + run);
        for (int i = 1; i <= 9; i++) {
            create(app, null, "POD", "Pod " + i);                 // with the sign-up: 10 feed items
        }
        app.menu(R.id.pm_activity);
        ActivitiesActivity feed = app.waitFor(ActivitiesActivity.class);
        ListView list = (ListView) app.view(R.id.feed_list);
        app.waitUntil(() -> list.getCount() >= 7, "the first page");
        app.scrollToEnd(list);
        app.withText("created Pod 1 ");                                    // the older page
        create(app, null, "POD", "Pod 10");
        ((ActivitiesFragment) feed.getSupportFragmentManager().getFragments().get(0)).onRefresh();   // pulled down
        app.scrollToTop(list);
        app.click(app.near("created Pod 10 ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        app.withText("created Pod 10 ");                             // the pod's own feed tab
        assertTrue(app.describe(), !app.describe().contains("created Pod 9 "));
    }

    /** Creates a pod (parent null) or an item through the app's model call, as EditNodeActivity does; returns its scid. */
    static String create(App app, String parent, String type, String title) {
        String[] scid = new String[1];
        BroadcastReceiver saved = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scid[0] = intent.getStringExtra("pod_uuid");
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(saved, new IntentFilter(Node.BMACTION_SAVE_FINISHED));
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("title", title);
        if (!"POD".equals(type)) {
            map.put("content_url", "http://example.com/" + title.replace(' ', '_'));
        }
        Node.create(parent, map, null);
        app.waitUntil(() -> scid[0] != null, title + " saved");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(saved);
        return scid[0];
    }
}
