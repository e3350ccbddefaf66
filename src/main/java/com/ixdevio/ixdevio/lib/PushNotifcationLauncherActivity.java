/*
 * Opens the screen that a push notification points to. The activity starts with the notification
 * URL in the "notif_url" extra, shows only a progress bar, and logs in through LogIner. It then
 * asks PushNotificationPacketsStore for the notification JSON. requestSuccess checks the
 * "notification_type" field and opens a user profile, a pod home screen or a full-screen node
 * viewer, then finishes. Failures end in a dialog that closes the activity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.PushNotificationPacketsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifcationLauncherActivity extends ActivityBasedIxdevioActivity implements LogIner.LogInerHandler, Store.StoreListener<JSONObject>, AlertDialogFragment.AlertDismmisedHandler {

    private String api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store key and request path of the notification; both store calls in loggedIn use it.
        api = this.getIntent().getStringExtra("notif_url");
        setContentView(R.layout.small_progress_bar);

        LogIner li = new LogIner(this, this);
        li.logIn(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result closes this activity without opening anything; any other result
        // continues as if logged in.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }else {
            loggedIn();
        }
    }

    @Override
    public void loggedIn() {
        // Two getters on the same key: the one built with 1 is queued with no listener, and only
        // the one built with 0 reports back to this activity.
        PushNotificationPacketsStore.getInstance().refresh_lowPriority(api, PushNotificationPacketsStore.getInstance().getGetter(api, null, 1), null);
        PushNotificationPacketsStore.getInstance().request(api, PushNotificationPacketsStore.getInstance().getGetter(api, null, 0), this);
    }

    @Override
    public void requestSuccess(JSONObject item) {
        try {
            // A missing "notification_type" throws JSONException, which is printed, and finish
            // still runs, so nothing is opened.
            String notificationType = item.getString("notification_type");
            if("FOLLOWED_YOU".equals(notificationType)){
                handle_FollowedYou(item);
            }else if("FOLLOWED_YOUR_POD".equals(notificationType)){
                handle_FollowedYourPod(item);
            }else if("POSTED_TO_YOUR_FEED".equals(notificationType)){
                handle_PostedToYourFeed(item);
            }else if("INVITED_TO_POD".equals(notificationType)){
                handle_InvitedToPod(item);
            }else if("POSTED_TO_YOUR_PODS_FEED".equals(notificationType)){
                handle_PostedToYourPodsFeed(item);
            }else if("POSTED_TO_FOLLOWED_PODS_FEED".equals(notificationType)){
                handle_PostedToYourPodsFeed(item);
            }else if("COMMENTS_ON_YOUR_POD_CONTENT".equals(notificationType)){
                handle_CommentsOnYourPodContent(item);
            }else if("COMMENTS_ON_FOLLOWED_POD_CONTENT".equals(notificationType)){
                handle_CommentsOnYourPodContent(item);
            }else if("ADDS_POD_CONTENT".equals(notificationType)){
                handle_AddsPodContent(item);
            }else if("LIKED_YOUR_POD".equals(notificationType)){
                handle_LikedPod(item);
            }else if("LIKED_YOUR_POD_CONTENT".equals(notificationType)){
                handle_AddsPodContent(item);
            }else{
                // For an unknown type the method returns before finish, so the activity stays
                // behind the alert; alertDismissed finishes it once the alert is dismissed.
                AlertDialogFragment frag = AlertDialogFragment.newInstance("This notification type is not implemented", R.string.push_notification_title);
                frag.setDismissesCaller(true);
                frag.show(getFragmentManager(), "not used");

                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    private void handle_FollowedYou(JSONObject item) throws JSONException {
        JSONObject userItem = item.getJSONObject("user");
        String uuid = userItem.getString("uuid");
        launchUser(uuid);
    }

    @Override
    public void requestFailed(int errorCode) {

        NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
        // The error dialog is set to finish this activity, since there is nothing else here to
        // show.
        frag.setFinishesActvity(true);
        frag.show(getFragmentManager(), "");

    }

    private void handle_FollowedYourPod(JSONObject item) throws JSONException {
        JSONObject userItem = item.getJSONObject("user");
        String uuid = userItem.getString("uuid");
        launchUser(uuid);
    }

    private void handle_PostedToYourFeed(JSONObject item) throws JSONException {
        // This type ignores the packet's contents and opens the logged-in user's own profile.
        String uuid = PassportUser.getLoggedInUserUuid();
        launchUser(uuid);
    }

    private void handle_InvitedToPod(JSONObject item) throws JSONException {
        JSONObject nodeJson = item.getJSONObject("node");
        // addNode stores the node JSON and returns its scid, which is all the pod screen launcher
        // needs.
        String scid = NodeStore.getInstance().addNode(nodeJson);
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }


    private void handle_LikedPod(JSONObject item) throws JSONException {
        JSONObject nodeJson = item.getJSONObject("node");
        String scid = NodeStore.getInstance().addNode(nodeJson);
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }

    private void handle_PostedToYourPodsFeed(JSONObject item) throws JSONException {
        JSONObject nodeJson = item.getJSONObject("node");
        String scid = NodeStore.getInstance().addNode(nodeJson);
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }

    private void handle_AddsPodContent(JSONObject item) throws JSONException {
        JSONObject nodeJson = item.getJSONObject("node");
        String scid = NodeStore.getInstance().addNode(nodeJson);
        // Content, comment and content-like notifications all open that single node in the
        // full-screen pager.
        FullScreenNodeViewPagerActivity.getLauncher().addScid(scid).launch(this);
    }

    private void handle_CommentsOnYourPodContent(JSONObject item) throws JSONException {
        handle_AddsPodContent(item);
    }

    private JSONObject buildAlbumJSON(JSONObject item, String holderKey) throws JSONException {
        JSONObject albumJSON = item.getJSONObject("album");
        JSONArray nodeList = new JSONArray();
        nodeList.put(item.getJSONObject("content_item"));
        albumJSON.put(holderKey, nodeList);
        return albumJSON;
    }

    /**
     * On success opens the profile of the returned user and finishes; on failure only finishes.
     */
    private class pnUserListener implements Store.StoreListener<User>{

        @Override
        public void requestSuccess(User item) {
            Intent launch = new Intent(BaseApplication.getContext(), UserProfileActivity.class);
            launch.putExtra("uuid", item.getUserUUID());
            startActivity(launch);
            finish();
        }

        @Override
        public void requestFailed(int errorCode) {
            finish();
        }
    }

    private void launchUser(String user_uuid){
        // Both requests start with null listeners and are not waited for; the profile opens at
        // once with just the uuid extra, and this activity finishes.
        FollowAPI fApi = new FollowAPI(BaseApplication.getContext());
        fApi.getUsersFollowedByUser(PassportUser.getLoggedInUserUuid(), null);

        UserStore.getInstance().request(user_uuid, UserStore.getInstance().getGetter(user_uuid), null);

        Intent launch = new Intent(BaseApplication.getContext(), UserProfileActivity.class);
        launch.putExtra("uuid", user_uuid);
        startActivity(launch);
        finish();
    }

    @Override
    public void alertDismissed(String tag) {
        finish();
    }
}
