/*
 * Holds one server node as a client-side model and drives the network calls that change nodes.
 * Static methods update the shared NodeStore first and then send a request. Create, move and save
 * requests go through tellServer, which posts a multipart request and, when it finishes, merges
 * the reply into the store, settles pending placeholders and sends a BMACTION_SAVE_FINISHED local
 * broadcast. Instances fill their fields from JSON through _extractJson, which both the
 * constructor and mergeJson call. Per-type behaviour such as thumbnails, subtype and completeness
 * is delegated to a NodeWorker that is chosen from the numeric type and shared by all nodes.
 */
package com.ixdevio.model.node;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.model.Permission;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts as an empty string, zero or false, apart from type, length, canEnable and
 * addMode. Because of this, a node built from sparse JSON still returns non-null strings from its
 * getters.
 */
public class Node {
    /**
     * These SAVED_* keys do double duty: they are keys in the edit map that callers pass to create
     * and save, and they are JSON keys read back by _extractJson. Renaming one changes both the
     * request body and local parsing.
     */
    public static final String SAVED_TYPE = "type";
    public static final String SAVED_TITLE = "title";
    public static final String SAVED_SUMMARY = "summary";
    /**
     * Holds a local file path when the edit map updates the store, and the literal "cid:thumbnail"
     * in the body that tellServer sends, which points at the attached image part.
     */
    public static final String SAVED_THUMB_PATH = "image_src_url";
    public static final String SAVED_IS_PUBLIC = "is_public";
    public static final String SAVED_IS_ENABLED = "is_enabled";
    public static final String SAVED_IS_NEW_POD = "is_new";
    public static final String SAVED_THUMB_REMOVED = "thumb_removed";
    public static final String SAVED_KEYWORDS = "keywords";
    public static final String SAVED_SCID = "scid";
    /**
     * Intent action broadcast through LocalBroadcastManager after every tellServer request. It
     * carries a boolean "success" extra, and a "pod_uuid" extra only on success.
     */
    public static final String BMACTION_SAVE_FINISHED = "com.ixdevio.pod_saved";
    /**
     * Top-level node types run from 0 to 9 and are produced by getTypeFromName. Subtype constants
     * start at 10, so a subtype value can never be mistaken for a type value.
     */
    public static final int POD_TYPE = 0;
    public static final int FOLDER_TYPE = 1;
    public static final int PHOTO_TYPE = 2;
    public static final int VIDEO_TYPE = 3;
    public static final int AUDIO_TYPE = 4;
    public static final int PDF_TYPE = 5;
    public static final int FILE_TYPE = 6;
    public static final int FEED_TYPE = 7;
    public static final int LINK_TYPE = 8;
    public static final int UNKNOWN_TYPE = 9;

    public static final int NO_SUBTYPE = 10;
    public static final int WORD = 11;
    public static final int EXCEL = 12;
    public static final int POWERPOINT = 13;
    public static final int KEYNOTE = 14;
    public static final int PAGES = 15;
    public static final int NUMBERS = 16;
    public static final int DROPBOX = 17;
    public static final int DRIVE = 18;
    public static final int SOUNDCLOUD = 19;
    public static final int TWITTER = 20;
    public static final int YOUTUBE = 21;
    public static final int VIMEO = 22;
    public static final int PSD = 23;
    public static final int BMP = 24;
    public static final int ICNS = 25;
    public static final int TIFF = 26;
    public static final int PCT = 27;
    public static final int ICO = 28;

    static boolean oneReg = false;

    /**
     * Workers are created lazily by getWorker, one per type, and are held statically. All Node
     * instances of the same type share a single worker.
     */
    private static NodeWorker podWorker = null;
    private static NodeWorker folderWorker = null;
    private static NodeWorker photoWorker = null;
    private static NodeWorker videoWorker = null;
    private static NodeWorker audioWorker = null;
    private static NodeWorker pdfWorker = null;
    private static NodeWorker fileWorker = null;
    private static NodeWorker feedWorker = null;
    private static NodeWorker linkWorker = null;
    private static NodeWorker unknownWorker = null;

    /**
     * Pageable list of the users who follow this node. It is built once in the constructor from
     * the scid known at that time, and setFollowing adds or removes the logged-in user locally.
     */
    private final PageableList usersFollowing;

    private final List<Permission> permissions = new ArrayList<>();

    public String lastModifiedByUserDisplayName = "";
    /**
     * Stays null until a JSON "children" array arrives or addChild is called. Callers of
     * getChildren must therefore handle null as well as an empty list.
     */
    protected ArrayList<String> children = null;
    private String scid = "";
    private String parentScid = "";
    private String podScid = "";
    private String typeName = "";
    /**
     * Always kept in step with typeName through setType. Nothing else writes it, so getWorker sees
     * the parsed value of the latest "type" string.
     */
    private int type = UNKNOWN_TYPE;
    private String title = "";
    private String summary = "";
    private String artist = "";
    private String profileUrl = "";
    private String userDisplayName = "";
    private String userProfileUrl = "";
    private String userUuid = "";
    private String createdByUserDisplayName = "";
    private String createdByUserProfileUrl = "";
    private String createdByUserProfilePicUrl = "";
    private String createdByUserUuid = "";
    private String created = "";
    private String lastModifiedByUserUuid = "";
    private String lastModifiedByUserProfileUrl = "";
    private String lastModifiedByUserProfilePicUrl = "";
    private String lastModified = "";
    private String contentUrl = "";
    private String imageUrl = "";
    private String imagePath = "";
    private String originalFilename = "";
    private int fileSize = 0;
    private String keywords = "";
    /**
     * Stays -1 until a JSON "length" value is merged in, so -1 means no length has been reported.
     */
    private int length = -1;
    private int viewCount = 0;
    private boolean hasViewed = false;
    private boolean isEnabled = false;
    private boolean isFollowing = false;
    private boolean isPublic = false;
    private boolean isHidden = false;
    private boolean canEdit = false;
    private boolean canLoad = false;
    /**
     * Defaults to true, unlike the other permission flags, so a node counts as enableable until
     * the server says otherwise.
     */
    private boolean canEnable = true;
    private boolean canAdd = false;
    private String addMode = "NORMAL";
    private int followerCount = 0;
    private int commentCount = 0;
    private int likes = 0;
    private boolean isLiked = false;
    /**
     * Parses the JSON before building the followers path, because the path needs scid. For scid
     * "abc" the list endpoint becomes n/abc/_/followers?limit=10.
     */
    public Node(JSONObject nodeJson) throws JSONException {
        _extractJson(nodeJson);

        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");
        api.appendEncodedPath(scid);
        api.appendEncodedPath("_");
        api.appendEncodedPath("followers");
        api.appendQueryParameter("limit", Integer.toString(10));
        usersFollowing = new PageableList(api.toString());
    }

    /**
     * Bumps the cached count straight away so the UI updates before the server replies. The POST
     * reply's "node" is then merged back, and because _extractJson keeps the larger view count, a
     * reply built before the view was counted cannot lower it.
     */
    public static void addToViewCount(final String scid) {
        Node node = NodeStore.getInstance().getNode(scid);
        if (node != null) {
            node.viewCount = node.viewCount + 1;
        }


        // Encoded path segments give "n/<scid>/_/views". The scid is appended without encoding, so
        // it must already be path-safe.
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");
        api.appendEncodedPath(scid);
        api.appendEncodedPath("_");
        api.appendEncodedPath("views");
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
                .setMethod(Request.Method.POST)
                .setAcceptHeader("application/vnd.ixdevio-node+json;v=1, application/vnd.ixdevio-errors+json")
                .setResponceListner(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            NodeStore.getInstance().addOrUpdateFromJson(scid, jsonObject.getJSONObject("node"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    /**
     * Local teardown happens first: the node is unregistered from the event bus and the store
     * drops it. Both listeners are empty, so a failed DELETE is neither reported nor undone
     * locally.
     */
    public static void delete(final String scid) {
        boolean actuallyDelete = true;

        String logString = "Node: deleting " + scid;
        Node node = NodeStore.getInstance().getNode(scid);
        if (node != null) {
            logString += " aka " + node.getTitle();
        } else {
            logString += " nodelessly ";
        }
        // The unregister is skipped when the store has no cached node, so deleting an uncached
        // scid still removes it from the store and the server.
        if (node != null) {
            VolleyBall.getInstance().getBus().unregister(node);
        }
        NodeStore.getInstance().scidDeleted(scid);
        if (actuallyDelete) {
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getNodeDeleterBuilder(scid)
                    .setResponceListner(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                        }
                    })
                    .setErrorListner(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });

            VolleyBall.getInstance().getQueue().add(builder.build());
        }
    }

    /**
     * The store is told about the move before the PUT is sent. The body contains only parent_scid,
     * and an empty pendingScid is passed because only POST requests resolve placeholders.
     */
    public static void move(String nodeScid, String destinationScid) {
        NodeStore.getInstance().scidMoved(nodeScid);
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n").appendEncodedPath(nodeScid).appendEncodedPath("_");
        Map<String, String> dict = new HashMap<String, String>(1);
        dict.put("parent_scid", destinationScid);
        tellServer(api.toString(), Request.Method.PUT, "application/vnd.ixdevio-node.update+json", "", null, dict);

    }

    /**
     * With a null destination the POST goes to bare "n" and no placeholder is stored. Otherwise it
     * goes to "n/<dest>/_", and a pending node is added under the destination so the UI can show
     * it at once.
     */
    public static void create(String destinationScid, Map<String, String> dict, File thumbImage) {
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");
        if (destinationScid != null) {
            api.appendEncodedPath(destinationScid);
            api.appendEncodedPath("_");
        }
        // The pending ID is taken before the request so that the same value reaches tellServer's
        // callbacks and the placeholder stored below.
        String pendingScid = NodeStore.getAPendingID();
        // tellServer may write the thumbnail key into dict, and the placeholder below is built
        // from that same map afterwards.
        tellServer(api.toString(), Request.Method.POST, "application/vnd.ixdevio-node.add+json", pendingScid, thumbImage, dict);
        MyMixPanel.newEvent("Node Created")
                .addProp("scid", destinationScid)
                .queue(BaseApplication.getContext());
        if (destinationScid != null) {
            // add a pending placeholder node to the store
            try {
                // The placeholder reuses the edit map, so its title and flags match what was sent.
                // JSON errors only skip the placeholder, and the request already queued above is
                // not affected.
                JSONObject nodeJson = makeJsonNode(dict);
                nodeJson.put("scid", pendingScid);
                nodeJson.put("parent_scid", destinationScid);
                NodeStore.getInstance().addNode(nodeJson);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Builds node JSON from a string map. The three flag keys become booleans: exactly "true"
     * gives true, and any other string, such as "TRUE" or "1", gives false. Every other key is
     * copied as a string.
     */
    private static JSONObject makeJsonNode(Map<String, String> dict) throws JSONException {
        JSONObject nodeJson = new JSONObject();
        List<String> booleans = Arrays.asList(SAVED_IS_ENABLED, SAVED_IS_PUBLIC, "is_hidden");

        for (String key : dict.keySet()) {

            if (booleans.contains(key)) {
                nodeJson.put(key, dict.get(key).equals("true"));
            } else {
                nodeJson.put(key, dict.get(key));
            }
        }
        return nodeJson;
    }

    /**
     * Applies the edit to the store first, so the UI reflects it before the server replies. When
     * removeThumb is set, the thumbnail DELETE must finish before the field update is sent, and
     * the update is not sent at all if the DELETE fails.
     */
    public static void save(final String scid, boolean removeThumb, Map<String, String> dict, File thumbImage) {
        try {
            // Writes the local absolute path into the caller's map. The store then holds an
            // image_src_url, and getAbsoluteImageUrl shows the picked file as "file:<path>" until
            // a later merge replaces it.
            if (thumbImage != null) {
                dict.put(SAVED_THUMB_PATH, thumbImage.getAbsolutePath());
            }
            NodeStore.getInstance().addOrUpdateFromJson(scid, makeJsonNode(dict));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (removeThumb) {
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getNodeThumbDeleterBuilder(scid)
                    .setResponceListner(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                JSONObject nodeJson = jsonObject.getJSONObject("node");
                                NodeStore.getInstance().addOrUpdateFromJson(scid, nodeJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The PUT runs inside the success callback of the thumbnail delete.
                            // This orders the two requests, and no new thumbnail file is attached
                            // on this path.
                            Uri.Builder api = new Uri.Builder();
                            api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
                            tellServer(api.toString(), Request.Method.PUT, "application/vnd.ixdevio-node.update+json", "", null, dict);
                        }
                    })
                    .setErrorListner(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            volleyError.printStackTrace();
                        }
                    });

            VolleyBall.getInstance().getQueue().add(builder.build());
        } else {

            // No thumbnail removal was asked for, so the field update, together with any new
            // thumbnail file, goes out at once.
            Uri.Builder api = new Uri.Builder();
            api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
            tellServer(api.toString(), Request.Method.PUT, "application/vnd.ixdevio-node.update+json", "", thumbImage, dict);
        }
    }

    /**
     * Shared sender for create, move and save. It mutates the caller's map, then sends the map's
     * JSON along with the optional thumbnail file as one multipart request. The callbacks update
     * the store, settle the placeholder for POST requests and always broadcast
     * BMACTION_SAVE_FINISHED.
     */
    private static void tellServer(String api, final int method, String contentType, final String pendingScid, File thumbImage, Map<String, String> dict) {
        // Overwrites any local path put in by save, so the server receives a reference to the
        // attached part instead of a device path.
        if (thumbImage != null) {
            dict.put(Node.SAVED_THUMB_PATH, "cid:thumbnail");
        }

        // If the map cannot be turned into JSON the method returns without sending anything. In
        // that case no broadcast is made and the placeholder is not settled.
        JSONObject nodeJson;
        try {
            nodeJson = makeJsonNode(dict);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MultipartRequest m = new MultipartRequest(method, PassportServer.getServerString() + api, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Intent intent = new Intent(BMACTION_SAVE_FINISHED);
                intent.putExtra("success", false);
                LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                // Only POST requests, which come from create, carry a pending ID. The placeholder
                // is settled as failed with no replacement JSON.
                if (method == Request.Method.POST) {
                    try {
                        NodeStore.getInstance().pendingNodeFinished(pendingScid, null, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject nodeJson = new JSONObject(response);
                    nodeJson = nodeJson.getJSONObject("node");
                    // The reply's inner "node" object is stored under the server-assigned scid,
                    // not under the pending ID.
                    NodeStore.getInstance().addOrUpdateFromJson(nodeJson.getString("scid"), nodeJson);

                    // For example, a created PHOTO replaces its pending placeholder through
                    // pendingNodeFinished, while a created POD is inserted in sorted order into
                    // the MINE tab list instead.
                    if (method == Request.Method.POST) {

                        // Created pods go into the list of /vaults/mine. Every other created type
                        // resolves its placeholder with the real node instead.
                        if ("POD".equals(nodeJson.getString("type"))) {
                            //add it to the list
                            UuidListList.getInstance().addItemToListSorted(UuidListList.MINE_TAB_KEY, nodeJson.getString("scid"));
                        } else {
                            NodeStore.getInstance().pendingNodeFinished(pendingScid, nodeJson, true);
                        }
                    }
                    // The broadcast uses the real scid from the reply. A JSON error earlier in
                    // this block skips the broadcast and the collection refresh, and it is
                    // silently ignored.
                    Intent intent = new Intent(BMACTION_SAVE_FINISHED);
                    intent.putExtra("success", true);
                    intent.putExtra("pod_uuid", nodeJson.getString("scid"));
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);

                    IxdevioCollectionsStore.getInstance().refreshCollection("putithere");

                } catch (JSONException e) {
                }
            }
        }, thumbImage, nodeJson.toString());

        // Sets a 30 s timeout with zero retries and no backoff multiplier. A POST that timed out
        // but succeeded on the server is therefore not resent as a second creation.
        m.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));

        VolleyBall.getInstance().getHackDontUseQueue().add(m);
    }

    /**
     * Each of these delegates to the worker for the current type, so a merge that changes "type"
     * changes their results on the next call.
     */
    public int getSubtype() {
        return getWorker().getSubtype(this);
    }

    public int getDefaultThumbSmall() {
        return getWorker().getDefaultThumbSmall(this);
    }

    public int getDefaultThumb() {
        return getWorker().getDefaultThumb(this);
    }

    public int getDefaultThumbLarge() {
        return getWorker().getDefaultThumbLarge(this);
    }

    public int getDisplayText(boolean large) {
        return getWorker().getDisplayText(this, large);
    }

    public boolean isComplete() {
        return getWorker().isComplete(this);
    }

    /**
     * Maps the numeric type to its worker and creates each worker on first use. UNKNOWN_TYPE and
     * any value outside 0 to 9 share the unknown worker.
     */
    private NodeWorker getWorker() {
        switch (type) {

            case POD_TYPE:
                if (podWorker == null) {
                    podWorker = new PodNodeWorker();
                }
                return podWorker;
            case FOLDER_TYPE:
                if (folderWorker == null) {
                    folderWorker = new FolderNodeWorker();
                }
                return folderWorker;
            case PHOTO_TYPE:
                if (photoWorker == null) {
                    photoWorker = new PhotoNodeWorker();
                }
                return photoWorker;
            case VIDEO_TYPE:
                if (videoWorker == null) {
                    videoWorker = new VideoNodeWorker();
                }
                return videoWorker;
            case AUDIO_TYPE:
                if (audioWorker == null) {
                    audioWorker = new AudioNodeWorker();
                }
                return audioWorker;
            case PDF_TYPE:
                if (pdfWorker == null) {
                    pdfWorker = new PdfNodeWorker();
                }
                return pdfWorker;
            case FILE_TYPE:
                if (fileWorker == null) {
                    fileWorker = new FileNodeWorker();
                }
                return fileWorker;
            case FEED_TYPE:
                if (feedWorker == null) {
                    feedWorker = new FeedNodeWorker();
                }
                return feedWorker;
            case LINK_TYPE:
                if (linkWorker == null) {
                    linkWorker = new LinkNodeWorker();
                }
                return linkWorker;
            case UNKNOWN_TYPE:
            default:
                if (unknownWorker == null) {
                    unknownWorker = new UnknownNodeWorker();
                }
                return unknownWorker;
        }
    }


    /**
     * A string parse error throws before any field is touched. Both overloads run the same
     * extraction as the constructor, so a merge can also replace children and add ancestors to the
     * store.
     */
    public void mergeJson(String nodeJsonString) throws JSONException {
        mergeJson(new JSONObject(nodeJsonString));
    }

    public void mergeJson(JSONObject nodeJson) throws JSONException {
        _extractJson(nodeJson);
    }

    /**
     * Each lookup passes the field's current value as the fallback argument, which lets merges of
     * partial JSON reuse this method. The fields that do not follow that pattern are handled
     * further down.
     */
    private void _extractJson(JSONObject nodeJson) throws JSONException {

        scid = JsonUtils.getStringIfExists(nodeJson, "scid", scid);
        parentScid = JsonUtils.getStringIfExists(nodeJson, "parent_scid", parentScid);
        podScid = JsonUtils.getStringIfExists(nodeJson, "pod_scid", podScid);

        title = JsonUtils.getStringIfExists(nodeJson, SAVED_TITLE, title);
        summary = JsonUtils.getStringIfExists(nodeJson, SAVED_SUMMARY, summary);
        artist = JsonUtils.getStringIfExists(nodeJson, "artist", artist);

        // Falls back to the stored typeName, so a merge without "type" recomputes the same numeric
        // type.
        setType(JsonUtils.getStringIfExists(nodeJson, SAVED_TYPE, typeName));

        profileUrl = JsonUtils.getStringIfExists(nodeJson, "profile_url", profileUrl);
        userDisplayName = JsonUtils.getStringIfExists(nodeJson, "user_display_name", userDisplayName);
        userProfileUrl = JsonUtils.getStringIfExists(nodeJson, "user_profile_url", userProfileUrl);
        userUuid = JsonUtils.getStringIfExists(nodeJson, "user_uuid", userUuid);

        lastModifiedByUserUuid = JsonUtils.getStringIfExists(nodeJson, "last_modified_by_user_uuid", lastModifiedByUserUuid);
        lastModifiedByUserProfileUrl = JsonUtils.getStringIfExists(nodeJson, "last_modified_by_user_profile_url", lastModifiedByUserProfileUrl);
        lastModifiedByUserProfilePicUrl = JsonUtils.getStringIfExists(nodeJson, "last_modified_by_user_profile_pic_url", lastModifiedByUserProfilePicUrl);
        lastModifiedByUserDisplayName = JsonUtils.getStringIfExists(nodeJson, "last_modified_by_user_display_name", lastModifiedByUserDisplayName);
        lastModified = JsonUtils.getStringIfExists(nodeJson, "last_modified", lastModified);

        createdByUserUuid = JsonUtils.getStringIfExists(nodeJson, "created_by_user_uuid", createdByUserUuid);
        createdByUserProfileUrl = JsonUtils.getStringIfExists(nodeJson, "created_by_user_profile_url", createdByUserProfileUrl);
        createdByUserProfilePicUrl = JsonUtils.getStringIfExists(nodeJson, "created_by_user_profile_pic_url", createdByUserProfilePicUrl);
        createdByUserDisplayName = JsonUtils.getStringIfExists(nodeJson, "created_by_user_display_name", createdByUserDisplayName);
        created = JsonUtils.getStringIfExists(nodeJson, "created", created);

        isEnabled = JsonUtils.getBooleanIfExists(nodeJson, "is_enabled", isEnabled);
        isFollowing = JsonUtils.getBooleanIfExists(nodeJson, "is_following", isFollowing);
        isPublic = JsonUtils.getBooleanIfExists(nodeJson, "is_public", isPublic);
        isHidden = JsonUtils.getBooleanIfExists(nodeJson, "is_hidden", isHidden);
        canEdit = JsonUtils.getBooleanIfExists(nodeJson, "can_edit", canEdit);
        canAdd = JsonUtils.getBooleanIfExists(nodeJson, "can_add", canAdd);
        canLoad = JsonUtils.getBooleanIfExists(nodeJson, "can_load", canLoad);
        canEnable = JsonUtils.getBooleanIfExists(nodeJson, "can_enable", canEnable);


        // Keeps the larger of the server count and the local count. For example, after
        // addToViewCount raises a local 4 to 5, a reply that still says 4 leaves the count at 5.
        int tempViewCount = JsonUtils.getIntIfExists(nodeJson, "view_count", viewCount);
        viewCount = Math.max(tempViewCount, viewCount);
        hasViewed = JsonUtils.getBooleanIfExists(nodeJson, "has_viewed", hasViewed);
        addMode = JsonUtils.getStringIfExists(nodeJson, "add_mode", addMode);

        followerCount = JsonUtils.getIntIfExists(nodeJson, "follower_count", followerCount);
        commentCount = JsonUtils.getIntIfExists(nodeJson, "comment_count", commentCount);
        likes = JsonUtils.getIntIfExists(nodeJson, "like_count", likes);
        isLiked = JsonUtils.getBooleanIfExists(nodeJson, "is_liked", isLiked);

        originalFilename = JsonUtils.getStringIfExists(nodeJson, "original_filename", originalFilename);
        fileSize = JsonUtils.getIntIfExists(nodeJson, "filesize", fileSize);
        length = JsonUtils.getIntIfExists(nodeJson, "length", length);

        keywords = JsonUtils.getStringIfExists(nodeJson, SAVED_KEYWORDS, keywords);

        contentUrl = JsonUtils.getStringIfExists(nodeJson, "content_url", contentUrl);
        // A relative content URL is made absolute through PassportServer. An empty string is left
        // empty, so getAbsoluteContentUrl returns "" when no URL was ever seen.
        if (!contentUrl.isEmpty()) {
            contentUrl = PassportServer.addServerIfNeeded(contentUrl);
        }

        imageUrl = JsonUtils.getStringIfExists(nodeJson, "image_url", imageUrl);
        if (!imageUrl.isEmpty()) {
            imageUrl = PassportServer.addServerIfNeeded(imageUrl);
        }
        // Unlike the other fields, this one falls back to "" rather than its current value. Any
        // merge without image_src_url clears the local thumbnail path and getAbsoluteImageUrl
        // reverts to imageUrl.
        imagePath = JsonUtils.getStringIfExists(nodeJson, SAVED_THUMB_PATH, "");

        // A "children" array replaces the whole child list, and an absent array leaves it
        // unchanged. An entry that fails for any reason is skipped, while the rest are still
        // added.
        JSONArray childrenJsonArray = nodeJson.optJSONArray("children");
        if (childrenJsonArray != null) {
            children = new ArrayList<String>();
            for (int k = 0; k < childrenJsonArray.length(); k++) {
                try {
                    JSONObject childJson = childrenJsonArray.getJSONObject(k);
                    addChild(childJson);
                } catch (Exception e) {
                }
            }
        }

        // "ancestors" is an object keyed by scid. Each value is pushed into the store as its own
        // node, and this node keeps no reference to them.
        JSONObject ancestorsJson = nodeJson.optJSONObject("ancestors");
        if (ancestorsJson != null) {
            Iterator<String> names = ancestorsJson.keys();
            while (names.hasNext()) {
                String anc_scid = names.next();
                NodeStore.getInstance().addNode(ancestorsJson.getJSONObject(anc_scid));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the full child node in the shared store before recording its scid. This keeps
     * getChildren entries resolvable through NodeStore.
     */
    private void addChild(JSONObject jsonObject) throws JSONException {
        NodeStore.getInstance().addOrUpdateFromJson(jsonObject.getString("scid"), jsonObject);
        addChild(jsonObject.getString("scid"));
    }

    /**
     * Creates the list on first use and ignores an scid that is already present, so children never
     * hold duplicates through this path.
     */
    public void addChild(String scid) {
        if (children == null) {
            children = new ArrayList<String>();
        }
        if (!children.contains(scid)) {
            children.add(scid);
        }
    }

    public void removeChild(String scid) {
        if (children != null) {
            children.remove(scid);
        }
    }

    public ArrayList<String> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference directly, and the caller's list becomes this node's list.
     */
    public void setChildren(ArrayList<String> children) {
        this.children = children;
    }

    public String getScid() {
        return scid;
    }

    public void setScid(String scid) {
        this.scid = scid;
    }

    public String getParentScid() {
        return parentScid;
    }

    public void setParentScid(String parentScid) {
        this.parentScid = parentScid;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getType() {
        return type;
    }

    /**
     * Updates the name and the numeric type together. Setting only one of them would let getWorker
     * and getTypeName disagree.
     */
    public void setType(String typeName) {
        this.typeName = typeName;
        type = getTypeFromName(typeName);
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The match is exact and case-sensitive: "LINK" and "HTML" both map to LINK_TYPE, while
     * "link", null or any other name maps to UNKNOWN_TYPE.
     */
    private int getTypeFromName(String typeName) {
        if ("FOLDER".equals(typeName)) {
            return FOLDER_TYPE;
        } else if ("POD".equals(typeName)) {
            return POD_TYPE;
        } else if ("PHOTO".equals(typeName)) {
            return PHOTO_TYPE;
        } else if ("VIDEO".equals(typeName)) {
            return VIDEO_TYPE;
        } else if ("AUDIO".equals(typeName)) {
            return AUDIO_TYPE;
        } else if ("FILE".equals(typeName)) {
            return FILE_TYPE;
        } else if ("PDF".equals(typeName)) {
            return PDF_TYPE;
        } else if ("FEED".equals(typeName)) {
            return FEED_TYPE;
        } else if ("LINK".equals(typeName) || "HTML".equals(typeName)) {
            return LINK_TYPE;
        } else {
            return UNKNOWN_TYPE;
        }
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserProfileUrl() {
        return userProfileUrl;
    }

    public void setUserProfileUrl(String userProfileUrl) {
        this.userProfileUrl = userProfileUrl;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    /**
     * Compares the node's user_uuid with the logged-in user's UUID. The equals call is made on the
     * value returned by getLoggedInUserUuid.
     */
    public boolean isMyNode() {
        return PassportUser.getLoggedInUserUuid().equals(getUserUuid());
    }

    public String getlastModifiedByUserUuid() {
        return lastModifiedByUserUuid;
    }

    public String getLastModifiedByUserProfileUrl() {
        return lastModifiedByUserProfileUrl;
    }

    public void setLastModifiedByUserProfileUrl(String lastModifiedByUserProfileUrl) {
        this.lastModifiedByUserProfileUrl = lastModifiedByUserProfileUrl;
    }

    public String getLastModifiedByUserProfilePicUrl() {
        return lastModifiedByUserProfilePicUrl;
    }

    public void setLastModifiedByUserProfilePicUrl(String lastModifiedByUserProfilePicUrl) {
        this.lastModifiedByUserProfilePicUrl = lastModifiedByUserProfilePicUrl;
    }

    public String getLastModifiedByUserDisplayName() {
        return lastModifiedByUserDisplayName;
    }

    public void setLastModifiedByUserDisplayName(String lastModifiedByUserDisplayName) {
        this.lastModifiedByUserDisplayName = lastModifiedByUserDisplayName;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    /**
     * Changes only the flag and the local followers list. followerCount is changed separately
     * through updateNodeFollowCount.
     */
    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
        if (isFollowing) {
            usersFollowing.add(PassportUser.getLoggedInUserUuid());
        } else {
            usersFollowing.remove(PassportUser.getLoggedInUserUuid());
        }
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanAdd() {
        return canAdd;
    }

    public void setCanAdd(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public boolean isHasViewed() {
        return hasViewed;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getAddMode() {
        return addMode;
    }

    public void setAddMode(String addMode) {
        this.addMode = addMode;
    }

    public boolean isCanLoad() {
        return canLoad;
    }

    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    public boolean isCanEnable() {
        return canEnable;
    }

    public void setCanEnable(boolean canEnable) {
        this.canEnable = canEnable;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Local counters only. Nothing here contacts the server, and the next merged comment_count
     * overwrites them.
     */
    public void addComment() {
        commentCount++;
    }

    public void removeComment() {
        commentCount--;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    /**
     * Adjusts the count by one and records the new state. For likes 3, like(true) returns 4.
     * Calling it twice with true counts twice, so callers should call it only on a change of
     * state.
     */
    public int like(boolean likee) {
        if (likee) {
            likes++;
        } else {
            likes--;
        }
        isLiked = likee;
        return likes;
    }

    /**
     * True for placeholder nodes whose scid starts with "_pending_", which lasts until a merge or
     * replacement gives them a server scid.
     */
    public boolean getIsPending() {
        return scid.startsWith("_pending_");
    }

    public String getAbsoluteContentUrl() {
        return contentUrl;
    }

    /**
     * A local file path wins over the server URL. For example, imagePath "/sdcard/a.jpg" gives
     * "file:/sdcard/a.jpg", and an empty path gives the absolute imageUrl.
     */
    public String getAbsoluteImageUrl() {
        if (!imagePath.isEmpty()) {
            return "file:" + imagePath;
        }
        return imageUrl;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getLength() {
        return length;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPodScid() {
        return podScid;
    }

    /**
     * Moves followerCount by one in the given direction and returns the new value. Like like(), it
     * does not guard against repeated calls in the same direction.
     */
    public int updateNodeFollowCount(boolean following) {
        if (following) {
            followerCount++;
        } else {
            followerCount--;
        }
        return followerCount;
    }

    /**
     * Overloads equals(Object) rather than overriding it, so collections and hash maps ignore it
     * and compare by identity. It compares identity, text, URL and flag fields, but not counts,
     * children, keywords, creator fields or canAdd.
     */
    public boolean equals(Node node) {
        return
                scid.equals(node.scid) &&
                        parentScid.equals(node.parentScid) &&
                        podScid.equals(node.podScid) &&
                        typeName.equals(node.typeName) &&
                        title.equals(node.title) &&
                        summary.equals(node.summary) &&
                        artist.equals(node.artist) &&
                        profileUrl.equals(node.profileUrl) &&
                        userDisplayName.equals(node.userDisplayName) &&
                        userProfileUrl.equals(node.userProfileUrl) &&
                        userUuid.equals(node.userUuid) &&
                        lastModifiedByUserProfileUrl.equals(node.lastModifiedByUserProfileUrl) &&
                        lastModifiedByUserProfilePicUrl.equals(node.lastModifiedByUserProfilePicUrl) &&
                        lastModifiedByUserDisplayName.equals(node.lastModifiedByUserDisplayName) &&
                        lastModified.equals(node.lastModified) &&
                        contentUrl.equals(node.contentUrl) &&
                        imageUrl.equals(node.imageUrl) &&
                        (isEnabled == node.isEnabled()) &&
                        (isFollowing == node.isFollowing()) &&
                        (isPublic == node.isPublic()) &&
                        (isHidden == node.isHidden()) &&
                        (canEdit == node.isCanEdit()) &&
                        (canLoad == node.isCanLoad());
    }

    public String getCreatedByUserDisplayName() {
        return createdByUserDisplayName;
    }

    public String getCreatedByUserProfileUrl() {
        return createdByUserProfileUrl;
    }

    public String getCreatedByUserProfilePicUrl() {
        return createdByUserProfilePicUrl;
    }

    public String getCreatedByUserUuid() {
        return createdByUserUuid;
    }

    public String getCreated() {
        return created;
    }

    public PageableList getUsersFollowing() {
        return usersFollowing;
    }

    /**
     * Resets the permission list to a single entry for the node's own user, so later addPermission
     * calls append after the owner.
     */
    public void clearPermissions() {
        permissions.clear();
        permissions.add(new Permission(userUuid));
    }

    public void addPermission(Permission newItem) {
        permissions.add(newItem);
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Event payload for a settled placeholder. It carries the pending scid, the node that replaces
     * it, and whether the create succeeded.
     */
    public static class oeNodePendingFinished {

        private final String scid;
        private final Node replacementNode;
        private final boolean success;

        public oeNodePendingFinished(String thisScid, Node replacement, boolean successful) {
            scid = thisScid;
            replacementNode = replacement;
            success = successful;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getScid() {
            return scid;
        }

        public Node getReplacementNode() {
            return replacementNode;
        }
    }

    /**
     * Event payload listing the scids that were deleted. The list reference is stored as given.
     */
    public static class oeNodeDeleted {
        public final List<String> scids;

        public oeNodeDeleted(List<String> scids) {
            this.scids = scids;
        }
    }


}
