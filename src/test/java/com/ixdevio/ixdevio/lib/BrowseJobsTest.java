/*
 * Drives the browsing flows through the UI: the collections grid, opening items by type, a pod's
 * home screen, folders in list and grid view, the side menu, search tabs and a node's info screen.
 * Content is made either with make, which calls Node.create and waits for the app's save
 * broadcast, or through UploadService and Node.save wrapped in awaitBroadcast. Either way the
 * tests wait for the app's own completion signal rather than for time. The helpers headerButtons,
 * openMenu and searchTab reach into the top activity by child position, content description or
 * fragment tag, so they depend on the layout the app builds.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Browsing jobs, each from the start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /** Makes a node through the app's own Node.create (as EditNodeActivity does) and returns its scid. */
    static String make(App app, String parentScid, String type, String title) {
        // A one-element array, so the anonymous receiver can hand the new id back out.
        final String[] scid = new String[1];
        BroadcastReceiver saved = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scid[0] = intent.getStringExtra("pod_uuid");
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The receiver is registered before Node.create, so a broadcast that arrives quickly is
        // not missed. Any save broadcast fills the slot, not only the one for this node, so make
        // runs one save at a time.
        lbm.registerReceiver(saved, new IntentFilter(Node.BMACTION_SAVE_FINISHED));
        Map<String, String> fields = new HashMap<>();
        fields.put("type", type);
        fields.put("title", title);
        // The tests pass a null parent when they make pods.
        Node.create(parentScid, fields, null);
        // Waits until the save broadcast has delivered the id under "pod_uuid". The title names
        // the wait if it fails.
        app.waitUntil(() -> scid[0] != null, title + " saved");
        // Unregistering keeps this receiver from catching later saves.
        lbm.unregisterReceiver(saved);
        return scid[0];
    }

    void see(App app, String... texts) {
        // Polls the described screen until all of the texts are present at the same time. The
        // joined texts label the wait.
        app.waitUntil(() -> {
            String screen = app.describe();
            for (String t : texts) {
                if (!screen.contains(t)) {
                    return false;
                }
            }
            return true;
        }, String.join(", ", texts));
    }

    @Test
    public void collectionsShowMineAndFollowedAndTheGridPagesAndRefreshes() {
        App app = App.signUp("brw_coll");
        // Twelve pods, made before the grid is first shown.
        for (int i = 1; i <= 12; i++) {
            make(app, null, "POD", "Pod " + i);
        }
        see(app, "My Vaults", "Following", "Pod 12", "Pull down to refresh your pods.");
        app.clickText("Dismiss");
        // Pressing Dismiss has to take the refresh hint off the screen.
        assertTrue(!app.describe().contains("Pull down to refresh your pods."));

        app.clickText("My Vaults");
        app.waitFor(PodListActivityCollections.class);
        // Newest first: scrolling to the end has to reach Pod 1.
        app.scroll(true);
        see(app, "Pod 1");

        // Pod 13 is made after the grid has loaded. The pull refreshes, then the end must still
        // show Pod 1 and the top the new Pod 13.
        make(app, null, "POD", "Pod 13");
        app.pull();
        app.scroll(true);
        see(app, "Pod 1");
        app.scroll(false);
        see(app, "Pod 13");

        app.clickText("Pod 13");
        app.waitFor(PodHomeScreenActivity.class);
        assertTrue(app.describe().contains("Pod 13"));
    }

    @Test
    public void openingAnItemFetchesItAndRoutesItByType() {
        App app = App.signUp("brw_open");
        String pod = make(app, null, "POD", "Open Pod");
        String folder = make(app, pod, "FOLDER", "Open Folder");
        String feed = make(app, pod, "FEED", "Open Feed");
        String link = make(app, folder, "LINK", "Open Link");
        String[] scids = {pod, folder, feed, link};
        // The screen expected for each type, in the same order as scids: pod, folder, feed, link.
        Class<?>[] screens = {PodHomeScreenActivity.class, FolderNodeActivity.class, RssFeedNodeActivity.class,
                FullScreenNodeViewPagerActivity.class};
        for (int i = 0; i < scids.length; i++) {
            // Each launch gives NodeLauncherActivity only the scid, so the type has to come from
            // the fetched node.
            app.current().startActivity(NodeLauncherActivity.getLauncher().addScid(scids[i]).getIntent());
            app.waitFor(screens[i].asSubclass(android.app.Activity.class));
            // Back must reach CollectionsActivity each time, so the launcher itself must not stay
            // on the back stack.
            app.back();
            app.waitFor(CollectionsActivity.class);
        }
    }

    /** The header bar's right-hand buttons of the top screen, left to right (added right to left). */
    static android.view.ViewGroup headerButtons(App app) {
        // Child 2 of the header bar is the row of buttons. The index follows the header's layout,
        // and the cast only holds for screens built on FragmentBasedIxdevioActivity.
        return (android.view.ViewGroup) ((com.ixdevio.activity.bases.FragmentBasedIxdevioActivity) app.current())
                .getHeaderBar().getChildAt(2);
    }

    @Test
    public void podHomeScreenShowsItsTabsViewsAndLeadsOn() {
        App app = App.signUp("brw_pod");
        String pod = make(app, null, "POD", "Home Pod");
        make(app, pod, "FOLDER", "Inside Folder");
        make(app, pod, "LINK", "Inside Link");
        app.clickText("Home Pod");
        PodHomeScreenActivity home = app.waitFor(PodHomeScreenActivity.class);
        // The home screen must show the title, the view count, the folder and the follower count
        // together.
        see(app, "Home Pod", "1 view", "Inside Folder", "0 followers");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) app.view(R.id.PHS_viewPager);
        // The pager opens on tab 1, not tab 0.
        assertEquals(1, pager.getCurrentItem());
        see(app, "added 1 link to Home Pod");    // the pod's activity feed, tab 0: the link, not the folder
        app.click(((com.viewpagerindicator.TabPageIndicator) app.view(R.id.PHS_indicator)).getTabView(2));
        assertEquals(2, pager.getCurrentItem());

        android.view.ViewGroup buttons = headerButtons(app);
        app.click(buttons.getChildAt(4));        // settings, as the owner may edit
        app.waitFor(EditNodeActivity.class);
        app.back();
        app.waitFor(PodHomeScreenActivity.class);
        app.click(buttons.getChildAt(3));        // share
        // Sharing leaves the app, so it shows up as an intent collected in app.external rather
        // than as a new screen.
        app.waitUntil(() -> !app.external.isEmpty(), "a share intent");
        app.click(buttons.getChildAt(2));        // comments
        app.waitFor(CommentActivity.class);
        app.back();
        app.waitFor(PodHomeScreenActivity.class);
        app.click(buttons.getChildAt(1));        // like
        see(app, "Home Pod");
        // After the like, the count inside the like button itself reads 1.
        assertEquals("1", ((android.widget.TextView) buttons.getChildAt(1).findViewById(R.id.like_count_text)).getText().toString());
        app.click(buttons.getChildAt(0));        // add
        assertTrue(app.dialog().isShowing());
        see(app, "[dialog]", "Feed");
        // The add dialog opens over the same home screen instance, and no new activity starts.
        assertTrue(home == app.current());
    }

    @Test
    public void folderShowsItsItemsAsListAndGridAndComesBackFromAChild() {
        App app = App.signUp("brw_fold");
        String pod = make(app, null, "POD", "Fold Pod");
        String outer = make(app, pod, "FOLDER", "Outer Folder");
        make(app, outer, "FOLDER", "Inner Folder");
        make(app, outer, "LINK", "Inner Link");
        // viewType 0 and then 1. Only 1 may give a HeaderGridView as node_grid.
        for (int viewType = 0; viewType < 2; viewType++) {
            app.current().startActivity(FolderNodeActivity.getLauncher(outer).setViewType(viewType).getIntent());
            FolderNodeActivity folder = app.waitFor(FolderNodeActivity.class);
            see(app, "Inner Folder", "Inner Link");
            assertEquals(viewType == 1, folder.findViewById(R.id.node_grid) instanceof com.ixdevio.views.HeaderGridView);
            app.clickText("Inner Folder");
            // The inner folder opens as a new FolderNodeActivity, told apart from the outer one by
            // identity.
            app.waitUntil(() -> app.current() instanceof FolderNodeActivity && app.current() != folder, "the child folder");
            app.back();
            // Back has to return to the very same outer instance, and its items must still be
            // shown.
            app.waitUntil(() -> app.current() == folder, "back in the folder");
            see(app, "Inner Folder", "Inner Link");
            app.back();
            // Each pass ends on CollectionsActivity, so the next pass starts from the same place.
            app.waitFor(CollectionsActivity.class);
        }
    }

    /** Opens the side menu with the header bar's menu button. */
    static void openMenu(App app) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Finds the button by its content description. If none is shown, get(0) throws
        // IndexOutOfBoundsException.
        app.current().getWindow().getDecorView().findViewsWithText(found, "header pull out menu",
                android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        app.click(found.get(0));
    }

    @Test
    public void sideMenuLeadsToProfileSearchActivityPodsAndLogOut() {
        App app = App.signUp("brw_menu");
        openMenu(app);
        // The menu lists the user by this display text, and clicking it opens the profile.
        app.clickText("brw_menu Example");
        app.waitFor(UserProfileActivity.class);
        openMenu(app);
        app.click(R.id.pm_activity);
        app.waitFor(ActivitiesActivity.class);
        openMenu(app);
        app.click(R.id.pm_pods);
        app.waitFor(CollectionsActivity.class);
        openMenu(app);
        app.type(R.id.pm_search, "brw_menu");
        // Submits the search field's text.
        app.enter(R.id.pm_search);
        app.waitFor(SearchResultsActivity_new.class);
        see(app, "brw_menu Example");
        app.back();
        app.waitFor(CollectionsActivity.class);
        openMenu(app);
        app.click(R.id.pm_logout);
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor(Login_Activity.class);
    }

    /** The result list of a search tab (0 All, 1 People, 2 Vaults), once paged to its end. */
    static android.widget.ListView searchTab(App app, int tab) {
        android.support.v4.app.Fragment page = ((SearchResultsActivity_new) app.current()).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab);
        android.widget.ListView list = (android.widget.ListView) page.getView().findViewById(android.R.id.list);
        // Scrolls to the end so every page of results is loaded before getCount is read.
        app.scroll(list, true);
        return list;
    }

    @Test
    public void searchShowsAllPeopleAndVaultsPagingToTheLastHit() {
        App app = App.signUp("srchpod_u");
        // Nineteen pods named with the search word. The user's own name matches too.
        for (int i = 1; i <= 19; i++) {
            make(app, null, "POD", "Srchpod " + i);
        }
        openMenu(app);
        app.type(R.id.pm_search, "srchpod");
        app.enter(R.id.pm_search);
        app.waitFor(SearchResultsActivity_new.class);
        assertEquals(20, searchTab(app, 0).getCount());      // 20 hits: the user and 19 vaults
        see(app, "Srchpod 1");
        app.click(((com.viewpagerindicator.TabPageIndicator) app.view(R.id.indicator)).getTabView(1));
        // People holds only the user, and Vaults only the 19 pods.
        assertEquals(1, searchTab(app, 1).getCount());
        app.click(((com.viewpagerindicator.TabPageIndicator) app.view(R.id.indicator)).getTabView(2));
        assertEquals(19, searchTab(app, 2).getCount());
        app.clickText("Srchpod 1");
        app.waitFor(PodHomeScreenActivity.class);
        see(app, "Srchpod 1");
    }

    /** Runs an action of the app and waits for the local broadcast it sends when done. */
    static Intent awaitBroadcast(App app, String action, Runnable run) {
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before run, so a broadcast sent while run executes is caught.
        lbm.registerReceiver(receiver, new IntentFilter(action));
        run.run();
        app.waitUntil(() -> got[0] != null, action);
        // Unregistering keeps this receiver from catching later broadcasts with the same action.
        lbm.unregisterReceiver(receiver);
        return got[0];
    }

    @Test
    public void nodeInfoShowsBannerTitleSummaryCreatorDatesFileNameAndSize() throws Exception {
        App app = App.signUp("brw_info_a");
        String pod = make(app, null, "POD", "Info Pod");
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        // A 40x30 PNG gives a known file to upload. Its length is the size the info screen has to
        // show.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
        java.util.List<com.ixdevio.mediagetters.MediaNugget> nuggets = new java.util.ArrayList<>();
        nuggets.add(new com.ixdevio.mediagetters.MediaNuggetUri(android.net.Uri.fromFile(photo), null));
        // Waits for "upload-complete-event", so the upload has finished before the pod is
        // reopened.
        awaitBroadcast(app, "upload-complete-event",
                () -> com.ixdevio.content_uploader.UploadService.sendNuggets(nuggets, app.current(), pod));
        app.current().startActivity(NodeLauncherActivity.getLauncher().addScid(pod).getIntent());
        app.waitFor(PodHomeScreenActivity.class);
        // The pod's first child is taken to be the uploaded photo, read from NodeStore after the
        // home screen has loaded.
        String scid = ((Node) com.ixdevio.model.node.NodeStore.getInstance().getWithToken(pod)).getChildren().get(0);
        Map<String, String> fields = new HashMap<>();
        fields.put("title", "Sunset Shot");
        fields.put("summary", "Taken from the hill");
        // Gives the photo a title and summary, then waits for the save broadcast before logging
        // out.
        awaitBroadcast(app, Node.BMACTION_SAVE_FINISHED, () -> Node.save(scid, false, fields, null));
        app.back();
        app.waitFor(CollectionsActivity.class);
        openMenu(app);
        app.click(R.id.pm_logout);
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor(Login_Activity.class);

        // Someone else signs up on the log-in screen and opens the photo: info, not settings.
        app.back();
        app.waitFor(LoginMethodActivity.class);
        app.click(R.id.signUpButton);
        app.waitFor(SignUpActivity_ixdevio.class);
        app.type(R.id.fullName, "Info Reader");
        app.type(R.id.userName, "brw_info_b");
        app.type(R.id.email, "brw_info_b@example.com");
        app.type(R.id.password, App.PASSWORD);
        app.click(R.id.signup_terms_checkbox);
        app.click(R.id.signUpButton);
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor(ActivitiesActivity.class);
        App other = app;
        other.current().startActivity(NodeLauncherActivity.getLauncher().addScid(scid).getIntent());
        other.waitFor(FullScreenNodeViewPagerActivity.class);
        android.view.ViewGroup buttons = headerButtons(other);
        // For a user who does not own the item, the last header button opens NodeInfoActivity.
        other.click(buttons.getChildAt(buttons.getChildCount() - 1));
        NodeInfoActivity info = other.waitFor(NodeInfoActivity.class);
        // The dates are checked only for the current year, not for a full date format.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        see(other, "Sunset Shot", "Taken from the hill", "Added by", "brw_info_a Example", "Modified by", year,
                "shot.png", photo.length() + "B");
        android.widget.ImageView banner = (android.widget.ImageView) info.findViewById(R.id.banner);
        // The banner is ready once it holds a bitmap exactly as wide as the view, which is the
        // photo sized to the banner.
        other.waitUntil(() -> banner.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == banner.getWidth(),
                "the photo as the banner");
    }
}
