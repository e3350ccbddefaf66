/*
 * Exercises the full-screen item viewer, the RSS feed reader, the push-notification launcher and
 * the background audio player under Robolectric. Each test signs up a user and builds content
 * through the app's own Node.create and UploadService. makePod returns eight scids in a fixed
 * order that the tests index into. Tests then navigate with App and check page classes, outgoing
 * intents, server fields read with get(), and MusicPlayerService state. The @After hook logs out
 * and stops the player, since session and player state is static.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.testing.App;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Viewer, audio, feed-reader and notification jobs, from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    App app;

    /**
     * Logs out as the menu's Log out does and leaves the app (the session, the player and the count
     * of started screens are static: they would live on into the next test).
     */
    @After
    public void logOut() {
        // Skipped when no screen is running, since the cleanup needs a current activity to start
        // the service from.
        if (app != null && app.current() != null) {
            ((BaseApplication) RuntimeEnvironment.getApplication()).logOut();
            // The kill action is sent only when the player service was started, so tests without
            // audio start no service here.
            if (MusicPlayerService.isServiceStarted()) {
                app.current().startService(new Intent(app.current(), MusicPlayerService.class)
                        .setAction(MusicPlayerService.ACTION_KILL_PLAYER));
            }
            // Logging out finishes asynchronously, so the wait holds until the session's uuid is
            // cleared.
            app.waitUntil(() -> PassportUser.getLoggedInUserUuid() == null, "logged out");
            app.home();
        }
    }

    /**
     * Two items, "First story" before "Second story". The feed test relies on the second being at
     * pager index 1.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>First story</title><link>http://127.0.0.1:8741/first</link><description>One</description>"
            + "<pubDate>Mon, 05 Jan 2015 10:00:00 +0000</pubDate></item>"
            + "<item><title>Second story</title><link>http://127.0.0.1:8741/second</link><description>Two</description>"
            + "<pubDate>Sun, 04 Jan 2015 10:00:00 +0000</pubDate></item></channel></rss>";
    /**
     * Bytes uploaded as photo.png in makePod.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** An item made with Node.create under dest (a pod when null); its scid once the server has it. */
    static String create(App app, String dest, String... kv) {
        // Collects the scid from every save-finished broadcast; only the first one is returned.
        List<String> saved = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra("pod_uuid"));
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        bm.registerReceiver(r, new IntentFilter(Node.BMACTION_SAVE_FINISHED));
        Node.create(dest, map(kv), null);
        app.waitUntil(() -> !saved.isEmpty(), "the item saved");
        bm.unregisterReceiver(r);
        return saved.get(0);
    }

    /** Files written here and uploaded into dest with UploadService; the dest's children once done. */
    static JSONArray upload(App app, String dest, String[] names, byte[][] data) throws Exception {
        // Set by any upload-finished broadcast, not one tied to this dest.
        boolean[] uploaded = {false};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploaded[0] = true;
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        bm.registerReceiver(r, new IntentFilter(UploadService.BM_UPLOAD_FINISHED));
        // Files are written to a folder named after dest in the app's files dir, and each one
        // becomes a file Uri nugget.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), dest);
        dir.mkdirs();
        List<MediaNugget> nuggets = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), data[i]);
            nuggets.add(new MediaNuggetUri(Uri.fromFile(f), null));
        }
        UploadService.sendNuggets(nuggets, app.current(), dest);
        app.waitUntil(() -> uploaded[0], "the upload finished");
        bm.unregisterReceiver(r);
        // Once the upload finishes, the dest's children are read back from the server with
        // depth=1.
        return get("/n/" + dest + "/_?depth=1").getJSONObject("node").getJSONArray("children");
    }

    /** A pod made through the app's own classes: photo, audio, PDF, video, feed file, link, feed; scids in that order. */
    static List<String> makePod(App app, String title) throws Exception {
        String pod = create(app, null, "title", title, "is_public", "true");
        // The children are taken in upload order: photo, song, PDF, video, feed file. The feed
        // item below uses index 4, the uploaded news.xml.
        JSONArray kids = upload(app, pod, new String[] {"photo.png", "song.mp3", "paper.pdf", "clip.mp4", "news.xml"},
                new byte[][] {PNG, "ID3 sound".getBytes(), "%PDF-1.4 paper".getBytes(), "video".getBytes(),
                        RSS.getBytes(StandardCharsets.UTF_8)});
        List<String> scids = new ArrayList<>();
        // The list is then pod, the five uploads, link, feed: indices 0 to 7, with the feed at 7.
        scids.add(pod);
        for (int i = 0; i < kids.length(); i++) {
            scids.add(kids.getJSONObject(i).getString("scid"));
        }
        // The link points at a page served by the test server's files path.
        scids.add(create(app, pod, "type", "LINK", "title", "A link", "content_url", App.server().url() + "/files/0/page.html"));
        scids.add(create(app, pod, "type", "FEED", "title", "The news", "content_url",
                kids.getJSONObject(4).getString("content_url")));
        return scids;
    }

    /**
     * Consecutive arguments pair up as key and value, so map("title", "A") gives {title=A}. A
     * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** GET of the stand-in with the app's session cookie (the process-wide cookie handler). */
    static JSONObject get(String path) throws Exception {
        // getInputStream throws on an error status, so a failed GET fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(App.server().url() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The page of the pager that shows the scid. */
    static android.view.View page(FragmentActivity a, String scid) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Fragments can be null or have no view yet; those are passed over. The match is on
            // the scid argument the fragment was created with.
            if (f != null && f.getView() != null && scid.equals(f.getArguments().getString("com.ixdevio.scid_extra"))) {
                // The viewer is the first child of the fragment's root view. null is returned when
                // no attached page shows the scid.
                return ((ViewGroup) f.getView()).getChildAt(0);
            }
        }
        return null;
    }

    static Intent chosen(App app) {
        // Takes the latest outgoing external intent and unwraps a chooser to the intent it wraps.
        // An empty list throws.
        Intent last = app.external.get(app.external.size() - 1);
        return Intent.ACTION_CHOOSER.equals(last.getAction()) ? (Intent) last.getParcelableExtra(Intent.EXTRA_INTENT) : last;
    }

    static void openPod(App app, String title) {
        app.clickText(title);
        app.waitFor(PodHomeScreenActivity.class);
    }

    static void openItem(App app, String scid) {
        // Clicks the row of nll_list whose adapter item is the Node with this scid.
        app.clickRow(R.id.nll_list, item -> item instanceof Node && ((Node) item).getScid().equals(scid));
    }

    @Test
    public void anItemOpensInTheFullScreenViewer() throws Exception {
        app = App.signUp("viewer_1");
        List<String> s = makePod(app, "Viewer pod");
        openPod(app, "Viewer pod");
        openItem(app, s.get(1));
        FullScreenNodeViewPagerActivity pager = app.waitFor(FullScreenNodeViewPagerActivity.class);
        app.waitUntil(() -> pager.findViewById(R.id.imagepager) != null, "the pager");
        ViewPager vp = (ViewPager) app.view(R.id.imagepager);

        // Viewer class expected for each page, in makePod order: page i shows s.get(i + 1), so the
        // PDF, video, feed file and feed all get the basic viewer.
        String[] viewers = {"photo", "audio", "basic", "basic", "basic", "link", "basic"};
        for (int i = 0; i < viewers.length; i++) {
            vp.setCurrentItem(i);
            app.settle();
            assertEquals("FullScreenNodeViewer_" + viewers[i], page(pager, s.get(i + 1)).getClass().getSimpleName());
        }
        // Every page has been shown once, so the feed item's server view count must be exactly 1.
        assertEquals(1, get("/n/" + s.get(7) + "/_").getJSONObject("node").getInt("view_count"));

        vp.setCurrentItem(2);
        app.settle();
        // The PDF page's launch button hands the file to an outside app with ACTION_VIEW.
        page(pager, s.get(3)).findViewById(R.id.fs_launchButton).performClick();
        app.waitUntil(() -> !app.external.isEmpty(), "the PDF opened");
        assertEquals(Intent.ACTION_VIEW, chosen(app).getAction());
        // The share icon sends ACTION_SEND, possibly wrapped in a chooser, which chosen() unwraps.
        app.clickImage(R.drawable.header_new_share);
        assertEquals(Intent.ACTION_SEND, chosen(app).getAction());

        vp.setCurrentItem(3);
        app.settle();
        page(pager, s.get(4)).findViewById(R.id.fs_launchButton).performClick();
        app.settle();
        // The video's launch intent must carry the same content_url the server holds for it.
        assertEquals(get("/n/" + s.get(4) + "/_").getJSONObject("node").getString("content_url"), chosen(app).getDataString());
        // The gray star likes the current item, the video, and the server's like count must reach
        // 1.
        app.clickImage(R.drawable.star_gray);
        assertEquals(1, get("/n/" + s.get(4) + "/_").getJSONObject("node").getInt("like_count"));
        app.clickImage(R.drawable.btn_settings);
        app.waitFor(EditNodeActivity.class);
        app.back();
        app.waitFor(FullScreenNodeViewPagerActivity.class);
        android.view.View comment = app.view(R.id.comment_count_text);
        // The count text itself is not clickable, so the loop climbs to the nearest clickable
        // ancestor.
        while (!comment.isClickable()) {
            comment = (android.view.View) comment.getParent();
        }
        comment.performClick();
        app.waitFor(CommentActivity.class);
    }

    @Test
    public void aFeedListsItsArticlesAndPagesThroughThem() throws Exception {
        app = App.signUp("viewer_3");
        List<String> s = makePod(app, "Feed pod");
        openPod(app, "Feed pod");
        openItem(app, s.get(7));
        app.waitFor(RssFeedNodeActivity.class);
        app.waitUntil(() -> app.describe().contains("Second story"), "the articles");
        assertTrue(app.describe().contains("First story"));

        // The rows' adapter items are FeedArticles, matched on title.
        app.clickRow(android.R.id.list, item -> "Second story".equals(((com.ixdevio.model.FeedArticle) item).getTitle()));
        FullScreenRssViewPagerActivity pager = app.waitFor(FullScreenRssViewPagerActivity.class);
        ViewPager vp = (ViewPager) app.view(R.id.imagepager);
        // The clicked article is the second one, so the pager opens at index 1.
        assertEquals(1, vp.getCurrentItem());
        ((com.viewpagerindicator.CirclePageIndicator) app.view(R.id.dots)).setCurrentItem(0);
        app.settle();
        assertEquals(0, vp.getCurrentItem());
        android.webkit.WebView web = null;
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // The page is found by the URL argument it was created with, not by its position.
            if ("http://127.0.0.1:8741/first".equals(f.getArguments().getString("com.ixdevio.url_extra"))) {
                web = (android.webkit.WebView) ((ViewGroup) f.getView()).getChildAt(0);
            }
        }
        // Robolectric's WebView shadow records the last loaded URL, which must be the first
        // story's link.
        assertEquals("http://127.0.0.1:8741/first", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPushNotificationOpensTheItemItNames() throws Exception {
        app = App.signUp("viewer_4");
        String pod = create(app, null, "title", "Push pod", "is_public", "true");
        String link = create(app, pod, "type", "LINK", "title", "Pushed link", "content_url", App.server().url() + "/files/0/a.html");
        // limit=1 returns the newest activity entry, the link's creation, and its id names the
        // notification.
        int added = get("/home/activity_feed?limit=1").getJSONArray("news").getJSONObject(0).getInt("id");

        app.current().startActivity(new Intent(app.current(), PushNotifcationLauncherActivity.class)
                .putExtra("notif_url", "/notifications/" + added));
        FullScreenNodeViewPagerActivity pager = app.waitFor(FullScreenNodeViewPagerActivity.class);
        app.waitUntil(() -> page(pager, link) != null, "the item shown");
        assertEquals("FullScreenNodeViewer_link", page(pager, link).getClass().getSimpleName());
        assertTrue(app.describe().contains("Pushed link"));
        app.back();
        // Back from the launched viewer lands on the collections screen.
        app.waitFor(CollectionsActivity.class);
    }

    @Test
    public void audioPlaysInTheBackgroundAndOnTheNowPlayingScreen() throws Exception {
        app = App.signUp("viewer_2");
        String pod = create(app, null, "title", "Audio pod", "is_public", "true");
        JSONArray songs = upload(app, pod, new String[] {"one.mp3", "two.mp3"}, new byte[][] {"ID3 1".getBytes(), "ID3 2".getBytes()});
        String[] urls = {songs.getJSONObject(0).getString("content_url"), songs.getJSONObject(1).getString("content_url")};
        for (String url : urls) {
            // Registers each song URL with ShadowMediaPlayer, with a duration of 2,000,000,000 ms
            // and no preparation delay, so playback runs without real audio.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2_000_000_000, 0));
        }
        String first = songs.getJSONObject(0).getString("scid");
        // Renames the first song on the server so the now-playing widget has a known title.
        Node.save(first, false, map("title", "First song"), null);
        app.settle();
        openPod(app, "Audio pod");
        openItem(app, first);
        FullScreenNodeViewPagerActivity pager = app.waitFor(FullScreenNodeViewPagerActivity.class);
        app.waitUntil(() -> page(pager, first) != null, "the audio page");
        page(pager, first).findViewById(R.id.playPauseParentView).performClick();
        // Takes the MusicPlayerService instance that the play click started.
        MusicPlayerService music = (MusicPlayerService) app.services.stream()
                .filter(x -> x instanceof MusicPlayerService).findFirst().get();
        app.waitUntil(() -> music.isPlaying() && urls[0].equals(music.getCurrentTrack().getAudioUrl()), "the first track playing");
        // The queue holds both songs of the pod.
        assertEquals(2, music.size());
        app.back();
        app.waitFor(PodHomeScreenActivity.class);
        app.back();
        app.waitFor(CollectionsActivity.class);
        BrowseJobsTest.openMenu(app);
        android.view.View widget = app.view(R.id.slide_out_menu_music_view);
        app.waitUntil(() -> widget.getVisibility() == android.view.View.VISIBLE && music.isPlaying(), "the now playing widget");
        assertEquals("First song",
                ((android.widget.TextView) widget.findViewById(R.id.mini_audio_song_title)).getText().toString());
        app.click(widget);
        app.waitFor(AudioPlayerActivity.class);

        // Leaving the app must make the player post its foreground notification.
        app.home();
        app.waitUntil(() -> shadowOf(music).getLastForegroundNotification() != null, "the playing notification");
        Notification playing = shadowOf(music).getLastForegroundNotification();
        // Inflates the notification's RemoteViews and clicks its play/pause button, which must
        // pause playback.
        playing.contentView.apply(app.current(), null).findViewById(R.id.playPauseButton).performClick();
        app.waitUntil(() -> !music.isPlaying(), "paused from the notification");

        // The notification's content intent reopens the player screen with the same two-song
        // queue.
        playing.contentIntent.send();
        app.waitFor(AudioPlayerActivity.class);
        assertEquals(2, ((android.widget.ListView) app.view(R.id.audio_player_queue_list)).getAdapter().getCount());
        app.click(R.id.playPauseParentView);
        app.waitUntil(music::isPlaying, "playing again");
        app.click(R.id.nextButton);
        app.waitUntil(() -> urls[1].equals(music.getCurrentTrack().getAudioUrl()) && music.isPlaying(), "the next track");
        app.click(R.id.prevButton);
        app.waitUntil(() -> urls[0].equals(music.getCurrentTrack().getAudioUrl()) && music.isPlaying(), "the previous track");
        android.widget.SeekBar bar = (android.widget.SeekBar) app.view(R.id.musicProgress);
        // Setting the progress does not notify the activity, so the end of a drag is invoked by
        // hand to seek.
        int half = bar.getMax() / 2;
        bar.setProgress(half);
        ((AudioPlayerActivity) app.current()).onStopTrackingTouch(bar);
        app.settle();
        // The bar's max must be at least 1,800,000 for half to reach 900,000, and the player must
        // have reached that position.
        assertTrue(half >= 900_000 && music.getPosition() >= half);
        // Past an hour the clock shows the hours too, e.g. 1,000,000 s as 277:46:40.
        app.waitUntil(() -> ((android.widget.TextView) app.view(R.id.time_played)).getText().toString()
                .startsWith(music.getPosition() / 3600 + ":"), "the hours played");
        // The last click pauses playback again.
        app.click(R.id.playPauseParentView);
        assertTrue(!music.isPlaying());
    }
}
