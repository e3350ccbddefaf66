/*
 * Drives the app's social screens end to end under Robolectric. Each test signs users up through
 * App, seeds pods and items with create(), then taps through feed, comment, like, follow, profile
 * and report screens. It checks what the screens show, or what App.server() recorded. Most tests
 * sign up user B, seed B's content, log out, sign up user A, and reach B's profile through
 * openProfile(). The helpers shown(), texts() and headerRight() find views by layout position and
 * child order, so they break if those layouts are rearranged.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.testing.App;
import com.ixdevio.views.LikesView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The social jobs (feeds, comments, likes, follows, profiles, reports), each from the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Milliseconds modulo 100000, so a value from 0 to 99999. It is appended to every user name
     * here, so names change from run to run unless two runs land on the same remainder.
     */
    static int run = (int) (System.currentTimeMillis() % 100000);

    @Test
    public void homeFeedPagesOlderItemsPullsNewerOnesAndOpensAPod() {
        App app = App.signUp("feed_" + run);
        for (int i = 1; i <= 9; i++) {
            create(app, null, "POD", "Pod " + i);                 // with the sign-up: 10 feed items
        }
        app.logOut();
        app.logIn("feed_" + run + "@example.com");                // a later start opens the home feed
        ActivitiesActivity feed = app.waitFor(ActivitiesActivity.class);
        ListView list = (ListView) app.view(R.id.feed_list);
        // Seven rows are enough to show that the first page has arrived. Scrolling to the end is
        // what must load the next, older page.
        app.waitUntil(() -> list.getCount() >= 7, "the first page");
        app.scrollToEnd(list);
        // The trailing space keeps "created Pod 1" from also matching the rows for Pod 10.
        app.withText("created Pod 1 ");                                    // the older page
        create(app, null, "POD", "Pod 10");
        ((ActivitiesFragment) feed.getSupportFragmentManager().getFragments().get(0)).onRefresh();   // pulled down
        app.scrollToTop(list);
        // near() picks the action menu button in the row whose text holds the given string. The
        // popup's open-pod entry then leaves the home feed.
        app.click(app.near("created Pod 10 ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        app.withText("created Pod 10 ");                             // the pod's own feed tab
        // The pod's feed tab shows only that pod's activity, so Pod 9's creation, which belongs to
        // another pod, must be absent.
        assertTrue(app.describe(), !app.describe().contains("created Pod 9 "));
    }

    @Test
    public void commentsListNewestLastPageAddDeleteOwnAndFlagAnothers() {
        String b = "cm_b_" + run;
        App app = App.signUp(b);
        // Nested create: the inner call makes a pod, and the outer call makes a LINK item inside
        // it. item holds the link's scid.
        String item = create(app, create(app, null, "POD", "Talk pod"), "LINK", "Talk link");
        for (int i = 1; i <= 12; i++) {                         // B's comments, as CommentController posts them
            // The request goes through the shared Volley queue. settle() after each post lets it
            // finish before the next one is queued, so #1 is the oldest and #12 the newest.
            VolleyBall.getInstance().getQueue().add(ApiWrapperFactory.getCommentBuilder(1, item, "B note #" + i + ";").build());
            app.settle();
        }
        app.logOut();
        app.signUpHere("cm_a_" + run);
        openProfile(app, b);
        app.click(app.rowOf("B note #12;"));                      // B's feed: the comment item opens the comments
        app.waitFor(CommentActivity.class);
        app.withText("B note #12;");                             // the newest, at the bottom
        // The list opens at the newest comment. Only scrolling to the top brings in the oldest
        // ones, which come from a later page fetch.
        app.scrollToTop((ListView) app.view(android.R.id.list));
        app.withText("B note #1;");                              // the oldest, from a later page

        app.type(R.id.commentEntry, "Thanks A");
        app.click(R.id.com_sendButton);
        app.withText("Thanks A");
        app.back();
        app.click(app.rowOf("B note #12;"));
        // A deletes its own comment through the context menu, then flags B's newest comment, which
        // opens the report form instead.
        app.contextMenu(app.rowOf("Thanks A"), "Delete");
        app.contextMenu(app.rowOf("B note #12;"), "Flag");
        app.waitFor(ReportActivity.class);
        app.type(R.id.user_text, "rude");
        // On the report screen the header's right button submits the report.
        app.click(headerRight(app));
        app.waitFor(CommentActivity.class);
        // The server must have a report of kind "comment" whose comment field is the typed text.
        assertTrue(App.server().reports().stream().anyMatch(r -> "comment".equals(r.get("kind")) && "rude".equals(r.get("comment"))));
        app.back();
        // Reopening the comments reloads them. #11 showing and "Thanks A" absent show that the
        // delete was stored, not just hidden from the list.
        app.click(app.rowOf("B note #12;"));
        app.withText("B note #11;");
        assertTrue(app.describe(), !app.describe().contains("Thanks A"));

        app.back();                                               // B's feed, its comment row reused for B joining
        ListView feed = (ListView) app.view(android.R.id.list);
        android.view.View row = app.rowOf("B note #12;");
        app.scrollToEnd(feed);
        // Binds the "joined" item into B's comment row as the adapter's convertView. The same View
        // now shows the join, and clicking it must open B's profile rather than the comments, so
        // the recycled row's old click target must be dropped.
        feed.getAdapter().getView(feed.getPositionForView(app.rowOf(b + " Example joined")), row, feed);
        app.click(row);
        assertTrue(app.describe(), app.current() instanceof UserProfileActivity);
    }

    @Test
    public void likeUnlikeAndLikeAgainAPodKeepsTheCountAndListsTheLiker() {
        String b = "lk_b_" + run, a = "lk_a_" + run;
        App app = App.signUp(b);
        create(app, null, "POD", "Liked pod");
        app.logOut();
        app.signUpHere(a);
        openProfile(app, b);
        app.click(app.near("created Liked pod ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        // The screen can hold more than one LikesView. Only the one with a click listener is taken
        // as the pod's own like button.
        LikesView like = (LikesView) app.find(v -> v instanceof LikesView && v.hasOnClickListeners(), "the pod's like button");
        TextView count = like.findViewById(R.id.like_count_text);
        // Three clicks must move the count from 1 to 0 and back to 1, so like, unlike and like
        // again each reach the count.
        app.click(like);
        assertEquals("1", count.getText().toString());
        app.click(like);
        assertEquals("0", count.getText().toString());
        app.click(like);
        assertEquals("1", count.getText().toString());

        // A long press lists who liked the pod; A, the only liker, must be listed.
        app.longClick(like);
        app.waitFor(UserListActivity.class);
        app.withText(a + " Example");
        app.back();
        // Two backs close the liker list and the pod screen, returning to B's profile.
        app.back();
        app.click(app.near("created Liked pod ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        LikesView again = (LikesView) app.find(v -> v instanceof LikesView && v.hasOnClickListeners(), "the pod's like button");
        // A freshly opened pod screen reads the count again, so "1" here shows the third like was
        // stored.
        assertEquals("1", ((TextView) again.findViewById(R.id.like_count_text)).getText().toString());
    }

    @Test
    public void followAndUnfollowAUserAndFollowAPodWithTheirCountsAndLists() {
        String b = "fo_b_" + run, a = "fo_a_" + run;
        App app = App.signUp(b);
        create(app, null, "POD", "Followed pod");
        app.logOut();
        app.signUpHere(a);
        openProfile(app, b);
        app.click(R.id.followBTN);                                // follow the user
        app.click(R.id.followersBTN);
        app.waitFor(UserListActivity.class);
        app.withText(a + " Example");
        app.back();
        // The label is singular at one follower and plural at zero (see the "0 followers" wait
        // below).
        app.waitUntil(() -> shown(app, R.id.followersBTN).equals("1 follower"), "1 follower");

        app.click(app.near("created Followed pod ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        app.click(R.id.followBTN);                                // follow the pod
        // Back from the pod screen to B's profile, where the follow button is the user one again.
        app.back();

        app.click(R.id.followBTN);                                // unfollow the user, confirmed
        // Unfollowing asks for confirmation; the positive button goes ahead.
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        app.click(R.id.followersBTN);
        app.waitFor(UserListActivity.class);
        assertTrue(app.describe(), !app.describe().contains(a + " Example"));
        app.back();
        app.waitUntil(() -> shown(app, R.id.followersBTN).equals("0 followers"), "0 followers");
        app.back();
        // Back from B's profile and the search results, to the screen with the side menu.
        app.back();                                               // back past the search results

        app.menu(R.id.pm_info);                                   // one's own profile
        app.waitFor(UserProfileActivity.class);
        // The pod followed from B's profile counts as one "vault followed".
        app.waitUntil(() -> shown(app, R.id.podsFollowedBTN).equals("1 vault followed"), "1 vault followed");
        app.click(R.id.podsFollowedBTN);
        app.waitFor(PodListView_node.class);
        app.withText("Followed pod");
    }

    @Test
    public void profilesOfOneselfAndAnotherShowNameCountsListsFeedAndReportTheOther() {
        String b = "pr_b_" + run, a = "pr_a_" + run;
        App app = App.signUp(b);
        create(app, null, "POD", "Shown pod");
        app.logOut();
        app.signUpHere(a);
        openProfile(app, b);
        app.withText(b + " Example");
        app.withText("@" + b);
        // Accepts the singular or the plural label, whatever the count is. The shown text is the
        // failure message.
        assertTrue(shown(app, R.id.podsBTN), shown(app, R.id.podsBTN).endsWith("vaults") || shown(app, R.id.podsBTN).endsWith("vault"));
        app.withText("created Shown pod ");                       // the user's feed
        app.click(R.id.podsBTN);
        app.waitFor(PodListView_node.class);
        app.withText("Shown pod");
        app.back();

        // On another user's profile the header's right button is an overflow whose first dialog
        // item is the report entry.
        app.click(headerRight(app));                               // the overflow: report the user
        app.clickDialogItem(0);
        app.waitFor(ReportActivity.class);
        app.type(R.id.user_text, "spam");
        app.click(headerRight(app));
        app.waitFor(UserProfileActivity.class);
        assertTrue(App.server().reports().stream().anyMatch(r -> "user".equals(r.get("kind")) && "spam".equals(r.get("comment"))));
        app.back();
        // Two backs leave B's profile and the search results.
        app.back();

        app.menu(R.id.pm_info);                                   // one's own profile
        app.waitFor(UserProfileActivity.class);
        app.withText("@" + a);
        // On one's own profile the edit button is shown and the follow button is gone entirely.
        assertEquals(android.view.View.VISIBLE, app.view(R.id.editProfileBTN).getVisibility());
        assertEquals(android.view.View.GONE, app.view(R.id.followBTN).getVisibility());
        app.withText(a + " Example joined");

        // No user has this uuid. The screen shows a dialog, and confirming it closes the screen,
        // so A's own profile is back.
        app.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("uuid", "gone_" + run));
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);    // a profile since gone: told, and closed
        app.withText("@" + a);
    }

    @Test
    public void reportAnotherUsersPodFromItsInfoScreen() {
        String b = "rp_b_" + run;
        App app = App.signUp(b);
        create(app, null, "POD", "Reported pod");
        app.logOut();
        app.signUpHere("rp_a_" + run);
        openProfile(app, b);
        app.click(app.near("created Reported pod ", R.id.action_menu));
        app.clickPopup(R.id.menu_open_pod);
        app.waitFor(PodHomeScreenActivity.class);
        app.click(headerRight(app));                               // the info button
        app.waitFor(NodeInfoActivity.class);
        // withText finds the label, and the exact-text check rejects any extra markup around it.
        assertEquals("Who can add items?", ((TextView) app.withText("Who can add items?")).getText().toString());   // no raw tags
        app.click(R.id.report_button_layout);
        app.waitFor(ReportActivity.class);
        app.type(R.id.user_text, "copied");
        app.click(headerRight(app));
        app.waitFor(NodeInfoActivity.class);
        assertTrue(App.server().reports().stream().anyMatch(r -> "node".equals(r.get("kind")) && "copied".equals(r.get("comment"))));

        // Opens the report form straight from ReportActivity's launcher, naming a user that does
        // not exist, so submitting must fail.
        app.open(ReportActivity.getLauncher().setReportType(ReportActivity.USER_REPORT).setUserName("gone_" + run).getIntent());
        app.type(R.id.user_text, "spam");
        app.click(headerRight(app));                               // a user since gone: the failure is told
        // The failed submit shows a toast rather than closing the form.
        assertEquals("Network Error", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The texts a view shows, space-separated. */
    static String shown(App app, int id) {
        // Walks the view's subtree with texts() and trims the trailing space.
        StringBuilder out = new StringBuilder();
        texts(app.view(id), out);
        return out.toString().trim();
    }

    /**
     * Depth first, in child order. A TextView with text is taken whole (a Button is a TextView, so
     * its label counts), and empty TextViews add nothing. For example, a group whose children show
     * "1" and "follower" yields "1 follower ", which shown() trims to "1 follower".
     */
    static void texts(android.view.View v, StringBuilder out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void editProfileFillsChecksTheUserNameAndSaves() {
        String a = "ep_a_" + run, b = "ep_b_" + run;
        App app = App.signUp(a);
        app.logOut();
        app.signUpHere(b);
        app.menu(R.id.pm_info);
        app.waitFor(UserProfileActivity.class);
        app.click(R.id.editProfileBTN);
        app.waitFor(EditProfile.class);
        // Waits until the form has loaded the current full name, the sign-up name plus " Example",
        // before editing.
        app.waitUntil(() -> ((TextView) app.view(R.id.fullName)).getText().toString().equals(b + " Example"), "the form filled");

        app.view(R.id.userName).requestFocus();
        // User a already holds this name, so the check must report it as taken.
        app.type(R.id.userName, a);
        // Focus is first put on userName so that moving it to city counts as leaving the field.
        app.view(R.id.city).requestFocus();                       // leaving the field checks the name
        app.waitUntil(() -> ((TextView) app.view(R.id.userName_error)).getText().toString().contains("taken"), "the name taken");

        // A name nobody holds, so saving can go ahead.
        app.type(R.id.userName, b + "_x");
        app.type(R.id.fullName, "Bea Example");
        app.type(R.id.bio, "Likes pods");
        app.type(R.id.website, "http://bea.example.com");
        app.type(R.id.city, "Lisbon");
        // The permission is granted up front so the gallery pick does not stop for a permission
        // request.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);   // allowed before
        app.click(R.id.photoDisplayArea);
        app.clickDialogItem(1);                                   // from the gallery
        // pick() hands the file from picture() back as the chosen image.
        app.pick(picture());
        app.click(headerRight(app));
        app.waitFor(UserProfileActivity.class);
        app.withText("Bea Example");
        app.withText("@" + b + "_x");
        app.withText("Likes pods");
        // Reads the logged-in user's record from UserStore to get the picture URL the save
        // produced.
        String pic = com.ixdevio.stuff_from_passport_lib.model.UserStore.getInstance()
                .getWithToken(com.ixdevio.stuff_from_passport_lib.api.PassportUser.getLoggedInUserUuid()).getPicURL();
        // Only the byte count of what that URL serves is compared. The URL is the failure message.
        assertEquals(pic, 68, http(pic).length);                  // the picture the server now serves
        app.click(R.id.editProfileBTN);
        app.waitFor(EditProfile.class);
        // A newly opened form must load the city and website back from what was saved.
        app.waitUntil(() -> ((TextView) app.view(R.id.city)).getText().toString().equals("Lisbon")
                && ((TextView) app.view(R.id.website)).getText().toString().equals("http://bea.example.com"), "the saved city and website");
    }

    /**
     * Writes the embedded Base64 bytes to a temp file with a .png name, deleted when the JVM
     * exits. An IOException is rethrown unchecked.
     */
    static java.io.File picture() {
        try {
            java.io.File f = java.io.File.createTempFile("face", ".png");
            f.deleteOnExit();
            java.nio.file.Files.write(f.toPath(), java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR42mP8/x8AAwMCAO+ip1sAAAAASUVORK5CYII="));
            return f;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plain GET returning the whole body. An IOException, including an error status, is rethrown
     * unchecked.
     */
    static byte[] http(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds a user through the side menu's search and opens their profile. */
    static void openProfile(App app, String userName) {
        // The side menu's search field is typed into and submitted with enter. The result row is
        // matched on the full name, the user name plus " Example".
        app.openMenu();
        app.type(R.id.pm_search, userName);
        app.enter(R.id.pm_search);
        app.waitFor(SearchResultsActivity_new.class);
        app.clickRow(userName + " Example");
        app.waitFor(UserProfileActivity.class);
    }

    /** The first button the screen put at the right of its header bar (accept, follow, ...). */
    static android.view.View headerRight(App app) {
        // The bar is the parent of the left area. Its child at index 2 is taken as the right area,
        // and the last child of that area is returned, which is the only one when the area holds a
        // single button.
        android.view.ViewGroup bar = (android.view.ViewGroup) app.view(R.id.hb_left_area).getParent();
        android.view.ViewGroup right = (android.view.ViewGroup) bar.getChildAt(2);
        return right.getChildAt(right.getChildCount() - 1);
    }

    /** Creates a pod (parent null) or an item through the app's model call, as EditNodeActivity does; returns its scid. */
    static String create(App app, String parent, String type, String title) {
        // One-element array so the anonymous receiver can set the result that the wait lambda
        // reads.
        String[] scid = new String[1];
        BroadcastReceiver saved = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The scid comes in the "pod_uuid" extra for items as well as pods.
                scid[0] = intent.getStringExtra("pod_uuid");
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // Registered before Node.create so a save-finished broadcast sent during the call is not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(saved, new IntentFilter(Node.BMACTION_SAVE_FINISHED));
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("title", title);
        // Non-pod items get a content_url ending in the title with spaces turned to underscores;
        // "Talk link" ends in "Talk_link".
        if (!"POD".equals(type)) {
            map.put("content_url", "http://example.com/" + title.replace(' ', '_'));
        }
        Node.create(parent, map, null);
        // Waits for the first save-finished broadcast after registration and takes its scid.
        app.waitUntil(() -> scid[0] != null, title + " saved");
        // Unregistering stops later saves from writing into this call's array.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(saved);
        return scid[0];
    }
}
