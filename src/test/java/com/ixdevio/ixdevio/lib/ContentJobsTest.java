package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The content jobs (issue 10), each from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /** A small picture the "gallery" hands back, as a file Uri. */
    static Uri picture(String name) throws Exception {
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

    /** Creates a pod through the add tile, as the user does, and returns its scid once it is open. */
    static String createPod(App app, String title) {
        app.clickText("Create Vault");
        app.waitFor(EditNodeActivity.class);
        app.type(R.id.node_title, title);
        app.clickImage(R.drawable.btn_accept_small);
        return app.waitFor(PodHomeScreenActivity.class).getIntent().getStringExtra("skid_extra");
    }

    @Test
    public void createAPodWithABannerFromTheAddTileOpensIt() throws Exception {
        App app = App.signUp("cj_pod");
        app.clickText("Create Vault");
        app.waitFor(EditNodeActivity.class);
        app.type(R.id.node_title, "ab");
        app.clickImage(R.drawable.btn_accept_small);
        assertTrue(app.describe(), app.describe().contains("at least 3 characters"));
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);

        Uri banner = picture("banner.png");
        app.answerNext(picker -> new Intent().setData(banner));
        app.click(R.id.banner_layout);
        app.clickText("Choose from gallery");
        app.type(R.id.node_title, "Garden notes");
        app.clickImage(R.drawable.btn_accept_small);

        String scid = app.waitFor(PodHomeScreenActivity.class).getIntent().getStringExtra("skid_extra");
        app.waitUntil(() -> app.describe().contains("Garden notes"), "the pod's title");
        assertTrue(node(scid).getAbsoluteImageUrl(), node(scid).getAbsoluteImageUrl().endsWith("/banner.png"));
    }
}
