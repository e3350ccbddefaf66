/*
 * Drives the content flows through the UI: making and editing pods, adding links, feeds and
 * folders, uploading, moving and deleting, inviting people, posting from the home screen, sharing
 * items out and receiving shares from other apps. Outside apps are played by App.answerNext, which
 * supplies the result of the next picker or camera intent, and by app.external, which collects the
 * intents the app sends out. Results are read either from NodeStore through childTypes, or from
 * the server's node endpoint through http. The server is asked where a refresh could make the
 * local store lag behind or disagree.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.testing.App;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content jobs, each from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /** A small picture the "gallery" hands back, as a file Uri. */
    static Uri picture(String name) throws Exception {
        // An 8x8 PNG in the external cache dir. The file name carries through, because the tests
        // look for it at the end of the saved image url.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Node node(String scid) {
        return NodeStore.getInstance().getWithToken(scid);
    }

    /** The type names of a node's children as the app now holds them, sorted. */
    static String childTypes(String scid) {
        java.util.List<String> types = new java.util.ArrayList<>();
        // Yields an empty string when the node or its child list is missing.
        if (node(scid) != null && node(scid).getChildren() != null) {
            for (String child : node(scid).getChildren()) {
                // An unknown child shows as "?", and an id starting with "_" gets "(pending)". A
                // sorted string such as "FEED,FOLDER,VIDEO" therefore matches only once every
                // child is known and none is pending.
                types.add(node(child) == null ? "?" : node(child).getTypeName() + (child.startsWith("_") ? "(pending)" : ""));
            }
        }
        java.util.Collections.sort(types);
        return String.join(",", types);
    }

    /** Adds a link or feed through the header's Add button of the screen on top. */
    static void addUrl(App app, String row, String url) {
        app.clickText("Add");
        addUrlRow(app, row, url);
    }

    /** Picks the Link or Feed row of the open add dialog and enters the address. */
    static void addUrlRow(App app, String row, String url) {
        app.clickText(row);
        ((android.widget.TextView) app.find(v -> v.getId() == R.id.enter_url, "the url field")).setText(url);
        app.clickText("OK");
    }

    /** Asks the stand-in directly (with the app's session cookie): status and body. */
    static String http(String method, String path, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(App.server().url() + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                // The form is sent as is, so callers pass it already url-encoded.
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // HttpURLConnection throws from getInputStream for a status of 400 or more, so the
            // error stream is read instead.
            java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // The result starts with the status code, so callers can match "404" with startsWith.
            return code + " " + new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so the helper can run inside waitUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Creates a pod through the add tile, as the user does, and returns its scid once it is open. */
    /** Invites the names, as viewers, from the pod's settings screen, and returns there. */
    static void invite(App app, String names) {
        app.click(R.id.invite_button_layout);
        app.waitFor(InviteActivity.class);
        app.type(R.id.invite_edit_text, names);
        // radio_view picks the view-only role before accepting.
        app.click(R.id.radio_view);
        app.clickImage(R.drawable.btn_accept_small);
        // Accepting returns to the settings screen the invite started from.
        app.waitFor(EditNodeActivity.class);
    }

    static String createPod(App app, String title) {
        app.clickText("Create Vault");
        app.waitFor(EditNodeActivity.class);
        app.type(R.id.node_title, title);
        app.clickImage(R.drawable.btn_accept_small);
        // The new pod's scid is read from the "skid_extra" extra of the intent that opened the
        // home screen.
        return app.waitFor(PodHomeScreenActivity.class).getIntent().getStringExtra("skid_extra");
    }

    @Test
    public void createAPodWithABannerFromTheAddTileOpensIt() throws Exception {
        App app = App.signUp("cj_pod");
        app.clickText("Create Vault");
        app.waitFor(EditNodeActivity.class);
        // A two-letter title has to be refused with a dialog naming the 3-character minimum.
        app.type(R.id.node_title, "ab");
        app.clickImage(R.drawable.btn_accept_small);
        assertTrue(app.describe(), app.describe().contains("at least 3 characters"));
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);

        Uri banner = picture("banner.png");
        // The next outside picker answers with the banner picture's Uri.
        app.answerNext(picker -> new Intent().setData(banner));
        app.click(R.id.banner_layout);
        app.clickText("Choose from gallery");
        app.type(R.id.node_title, "Garden notes");
        app.clickImage(R.drawable.btn_accept_small);

        String scid = app.waitFor(PodHomeScreenActivity.class).getIntent().getStringExtra("skid_extra");
        app.waitUntil(() -> app.describe().contains("Garden notes"), "the pod's title");
        // The saved image url must end with the picked file's name.
        assertTrue(node(scid).getAbsoluteImageUrl(), node(scid).getAbsoluteImageUrl().endsWith("/banner.png"));
    }

    @Test
    public void addALinkAFeedAndAFolderToAPod() {
        App app = App.signUp("cj_add");
        String pod = createPod(app, "Reading list");

        // The address is typed with spaces around it and no scheme. The test expects a VIDEO item
        // to come from it.
        addUrl(app, "Link", " youtube.com/watch?v=abc123 ");
        addUrl(app, "Feed", "127.0.0.1:8741/feed.xml");
        app.clickText("Add");
        app.clickText("Folder");

        // The types are sorted, so the order in which the three items land does not matter.
        app.waitUntil(() -> childTypes(pod).equals("FEED,FOLDER,VIDEO"), "three new items, now " + childTypes(pod));
    }

    @Test
    public void uploadAFileFromTheDeviceAndAPhotoFromTheCamera() throws Exception {
        // Reports the device as having a camera, which the "From Camera" step needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        App app = App.signUp("cj_upload");
        String pod = createPod(app, "Field trip");

        File notes = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "first notes".getBytes("UTF-8"));
        app.answerNext(picker -> new Intent().setData(Uri.fromFile(notes)));
        app.clickText("Add");
        app.clickText("From Device");
        app.waitUntil(() -> childTypes(pod).equals("FILE"), "the uploaded file, now " + childTypes(pod));

        app.answerNext(camera -> {
            // The camera answer writes a JPEG into the Uri the app passed as EXTRA_OUTPUT, and
            // returns no result intent.
            Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        app.clickText("Add");
        app.clickText("From Camera");
        app.waitUntil(() -> childTypes(pod).equals("FILE,PHOTO"), "the uploaded photo, now " + childTypes(pod));
        // The first child is the file uploaded first, and it keeps its original name.
        assertEquals("notes.txt", node(node(pod).getChildren().get(0)).getOriginalFilename());
        // At least one notification was posted during the uploads.
        assertTrue(shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size() > 0);
    }

    @Test
    public void moveAFolderToAnotherPodThenDeleteAPod() throws Exception {
        App app = App.signUp("cj_move");
        String target = createPod(app, "Move target");
        // Leaves the first pod's home screen before the second pod is made.
        app.back();
        String source = createPod(app, "Move source");
        app.clickText("Add");
        app.clickText("Folder");
        app.waitUntil(() -> childTypes(source).equals("FOLDER"), "the folder");
        String folder = node(source).getChildren().get(0);

        // The folder's row has its own settings button, found by id and clicked directly.
        app.clickView(app.find(v -> v.getId() == R.id.nodeActionMenu, "the folder's settings button"));
        app.waitFor(EditNodeActivity.class);
        app.click(R.id.move_to_button_layout);
        app.waitFor(DestinationSelectorActivity_Move.class);
        app.clickText("Move target");
        app.clickText("Move Here");
        app.waitFor(PodHomeScreenActivity.class);
        // The store drops the folder from the source at once; a refresh of the source that the
        // server answers before the move lands may bring it back, so the move is read on the server.
        app.waitUntil(() -> !http("GET", "/n/" + source + "/_?depth=1", null).contains(folder), "the source without the folder");
        // The target pod on the server must now hold the folder.
        assertTrue(http("GET", "/n/" + target + "/_?depth=1", null).contains(folder));

        app.clickImage(R.drawable.btn_settings);
        app.waitFor(EditNodeActivity.class);
        app.click(R.id.delete_button_layout);
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitFor(CollectionsActivity.class);
        app.waitUntil(() -> !app.describe().contains("Move source"), "the vaults without the deleted one");
        // After the delete, the source node answers 404.
        assertTrue(http("GET", "/n/" + source + "/_", null).startsWith("404"));
    }

    @Test
    public void inviteByNameAndEMailThenChangeOneAndRemoveOne() throws Exception {
        // Creates the guest straight on the server, so there is a user name to invite.
        http("POST", "/post_user", "display_name=Guest+Person&user_name=cj_guest&email_address=cj_guest@example.com"
                + "&password=secret1&password2=secret1&platform=android&website=");
        App app = App.signUp("cj_owner");
        createPod(app, "Team space");
        app.clickImage(R.drawable.btn_settings);
        app.waitFor(EditNodeActivity.class);
        invite(app, "cj_guest, pal@example.com");
        // The described screen puts each person's role on an indented line under the name.
        app.waitUntil(() -> app.describe().contains("Guest Person\n  Can view") && app.describe().contains("pal@example.com"),
                "the invited people");

        app.clickText("Guest Person");
        app.waitFor(EditPermissionsActivity.class);
        // Switches the guest to edit. The same screen's radio_delete is used below to remove the
        // address invite.
        app.click(R.id.radio_edit);
        app.clickImage(R.drawable.btn_accept_small);
        app.waitFor(EditNodeActivity.class);
        app.clickText("pal@example.com");
        app.waitFor(EditPermissionsActivity.class);
        app.click(R.id.radio_delete);
        app.clickImage(R.drawable.btn_accept_small);
        app.waitFor(EditNodeActivity.class);
        app.waitUntil(() -> app.describe().contains("Guest Person\n  Can edit") && !app.describe().contains("pal@example.com"),
                "the changed list");

        // An address typed twice is invited once, and the screen still closes.
        invite(app, "pal@example.com, pal@example.com");
        app.waitUntil(() -> app.describe().contains("pal@example.com"), "the address invited again");
    }

    @Test
    public void editAPodsSettingsThenRemoveItsBanner() throws Exception {
        App app = App.signUp("cj_edit");
        String pod = createPod(app, "Old name");
        app.clickImage(R.drawable.btn_settings);
        app.waitFor(EditNodeActivity.class);
        app.type(R.id.node_title, "New name");
        app.type(R.id.node_description, "Plants and seeds");
        app.type(R.id.keywords, "garden, seeds");
        // Opens the access section and picks the bulletin board option. The saved node must then
        // read is_public false and add_mode ADD.
        app.click(R.id.access_bottom_layout);
        app.click(R.id.radioBulletinBoard);
        Uri banner = picture("cover.png");
        app.answerNext(picker -> new Intent().setData(banner));
        app.click(R.id.banner_layout);
        app.clickText("Choose from gallery");
        app.clickImage(R.drawable.btn_accept_small);
        app.waitFor(PodHomeScreenActivity.class);
        // Waits on the server for the new banner, then reads the node once more to check the
        // remaining fields.
        app.waitUntil(() -> http("GET", "/n/" + pod + "/_", null).contains("/cover.png"), "the saved banner");
        String saved = http("GET", "/n/" + pod + "/_", null);
        assertTrue(saved, saved.contains("\"title\":\"New name\"") && saved.contains("\"summary\":\"Plants and seeds\"")
                && saved.contains("\"keywords\":\"garden, seeds\"") && saved.contains("\"is_public\":false")
                && saved.contains("\"add_mode\":\"ADD\""));

        app.clickImage(R.drawable.btn_settings);
        app.waitFor(EditNodeActivity.class);
        app.click(R.id.banner_layout);
        app.clickText("Remove photo");
        app.clickImage(R.drawable.btn_accept_small);
        app.waitFor(PodHomeScreenActivity.class);
        // Removing the photo must save an empty image_url.
        app.waitUntil(() -> http("GET", "/n/" + pod + "/_", null).contains("\"image_url\":\"\""), "the banner removed");
    }

    @Test
    public void postAFileAndALinkFromTheHomeScreenIntoAPod() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        App app = App.signUp("cj_post");
        String pod = createPod(app, "Post box");
        app.back();
        app.waitFor(CollectionsActivity.class);

        File report = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "report.pdf");
        java.nio.file.Files.write(report.toPath(), "%PDF-1.4 report".getBytes("UTF-8"));
        app.answerNext(picker -> new Intent().setData(Uri.fromFile(report)));
        // The home screen's post button has the user pick the content first and the destination
        // pod second.
        app.clickImage(R.drawable.btn_post_hb);
        app.clickText("From Device");
        app.waitFor(DestinationSelectorActivity_Post.class);
        app.clickText("Post box");
        app.clickText("Post Here");
        app.waitFor(CollectionsActivity.class);

        app.clickImage(R.drawable.btn_post_hb);
        addUrlRow(app, "Link", "example.com/news");
        app.waitFor(DestinationSelectorActivity_Post.class);
        app.clickText("Post box");
        app.clickText("Post Here");
        app.waitFor(CollectionsActivity.class);

        app.waitUntil(() -> {
            String held = http("GET", "/n/" + pod + "/_?depth=1", null);
            // Both items are checked in one read: the file by its original name, and the link with
            // an http scheme added to what was typed.
            return held.contains("\"original_filename\":\"report.pdf\"") && held.contains("\"content_url\":\"http://example.com/news\"");
        }, "the posted file and link in the pod");
    }

    @Test
    public void shareAnItemsLinkThenOpenAndShareItsFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        App app = App.signUp("cj_share");
        String pod = createPod(app, "Shared things");
        File notes = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "minutes.txt");
        java.nio.file.Files.write(notes.toPath(), "the minutes".getBytes("UTF-8"));
        app.answerNext(picker -> new Intent().setData(Uri.fromFile(notes)));
        app.clickText("Add");
        app.clickText("From Device");
        app.waitUntil(() -> childTypes(pod).equals("FILE"), "the uploaded file");
        String item = node(pod).getChildren().get(0);

        app.clickView(app.find(v -> v.getId() == R.id.nodeActionMenu, "the item's settings button"));
        app.waitFor(EditNodeActivity.class);
        // chosen returns the intent wrapped inside the chooser that the button sends.
        Intent link = chosen(app, R.id.share_link_button_layout);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        // The shared text has to hold the item's "/x/" link.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT), link.getStringExtra(Intent.EXTRA_TEXT).contains("/x/" + item));

        Intent open = chosen(app, R.id.open_in_button_layout);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The Uri from "open in" has to read back the uploaded text.
        assertEquals("the minutes", readAll(open.getData()));

        Intent share = chosen(app, R.id.share_file_button_layout);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("the minutes", readAll((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** Clicks a button and returns the intent of the chooser it opens. */
    static Intent chosen(App app, int button) {
        // Counts the outside intents first, so the wait only sees a new one.
        int before = app.external.size();
        app.click(button);
        app.waitUntil(() -> app.external.size() > before, "a chooser");
        // The chooser carries the actual intent in EXTRA_INTENT.
        return app.external.get(app.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareATextLinkAndAFileIntoAPodFromAnotherAppThenOpenAPodLink() throws Exception {
        App app = App.signUp("cj_push");
        String pod = createPod(app, "Inbox");
        app.back();
        app.waitFor(CollectionsActivity.class);

        android.content.Context context = RuntimeEnvironment.getApplication();
        // Plays another app sharing plain text into the Push selector.
        app.open(new Intent(Intent.ACTION_SEND).setClass(context, DestinationSelectorActivity_Push.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read http://example.com/story"));
        app.waitFor(DestinationSelectorActivity_Push.class);
        app.clickText("Inbox");
        app.clickText("Save Here");

        File photo = new File(context.getExternalCacheDir(), "sunset.png");
        // Copies a fresh PNG to a fixed name, so the upload keeps "sunset.png" as its original
        // filename.
        java.nio.file.Files.copy(new File(picture("sunset-src.png").getPath()).toPath(), photo.toPath());
        app.open(new Intent(Intent.ACTION_SEND).setClass(context, DestinationSelectorActivity_Push.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        app.waitFor(DestinationSelectorActivity_Push.class);
        app.clickText("Inbox");
        app.clickText("Save Here");
        app.waitUntil(() -> {
            String held = http("GET", "/n/" + pod + "/_?depth=1", null);
            // The title is the text before the address, trailing space kept, and the address
            // becomes the content url.
            return held.contains("\"title\":\"Worth a read \"") && held.contains("\"content_url\":\"http://example.com/story\"")
                    && held.contains("\"original_filename\":\"sunset.png\"");
        }, "the shared link and photo in the pod");

        // A "/x/<scid>" link on the server's host, caught by LinkCatcherActivity, has to open that
        // pod's home screen.
        app.open(new Intent(Intent.ACTION_VIEW, Uri.parse(App.server().url() + "/x/" + pod)).setClass(context, LinkCatcherActivity.class));
        app.waitFor(PodHomeScreenActivity.class);
        assertEquals(pod, app.current().getIntent().getStringExtra("skid_extra"));
    }

    static String readAll(Uri uri) throws Exception {
        // Reads through the content resolver, so both file and content Uris can be read back.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
