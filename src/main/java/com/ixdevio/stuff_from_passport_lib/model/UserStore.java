/*
 * Provides a process-wide cache of User objects keyed by uuid, built on Store. New JSON creates a
 * User; JSON for a cached key is merged into the existing object, so anyone holding it sees the
 * update. The follow-adjust methods change counts only on cached users. UserStoreItemGetter
 * fetches one profile by uuid and counts it complete once its pod count is non-negative.
 */
package com.ixdevio.stuff_from_passport_lib.model;

import android.net.Uri;

import com.android.volley.toolbox.JsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.api.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStore extends Store<User>{

    public static final String BM_REFRESH_VIEW = "com.ixdevio.pod_updated";

    private static UserStore _instance = new UserStore();

    private UserStore(){
        super();
    }

    static public UserStore getInstance() {
        return _instance;
    }

    /**
     * After this, getInstance returns null and size reports 0.
     */
    static public void freeInstance(){ _instance = null; }

    static public int size() {
        return _instance == null ? 0 : _instance.items.size();
    }

    /**
     * The json must contain uuid, which becomes the store key; otherwise JSONException is thrown
     * before anything is stored.
     */
    public String addUser(JSONObject json) throws JSONException {

        String uuid = json.getString("uuid");

        addOrUpdateFromJson(uuid, json);

        return uuid;
    }

    /**
     * Has no effect for a uuid not in the cache, as with the two methods below.
     */
    public void adjustUserForFollowPodEvent(String uuid, boolean follow){
        if (items.containsKey(uuid)) {

            User user = items.get(uuid).getItem();

            user.updatePodsFollowedByUser(follow);

        }
    }

    public void adjustUserForFollowUserEvent(String uuid, boolean follow) {
        if (items.containsKey(uuid)) {

            User user = items.get(uuid).getItem();

            user.adjustForFollowingSomeone(follow);

        }

    }

    public void adjustUserForBeingFollowedEvent(String uuid, boolean follow) {
        if (items.containsKey(uuid)) {

            User user = items.get(uuid).getItem();

            user.adjustForBeingFollowed(follow);

        }

    }

    /**
     * Returns 0 for an uncached uuid. The time is set only when the User is first stored, and
     * merges do not change it.
     */
    public long getPodAddedTime(String uuid) {
        return items.containsKey(uuid) ? items.get(uuid).getTimeAdded() : 0;
    }


    /**
     * A new User gets its uuid from setupUser and its other fields from setOtherInfo; a cached one
     * is merged in place and keeps its StoreItem time.
     */
    @Override
    protected String _addOrUpdateFromJson(String storeKey, JSONObject json, boolean shouldBroadcastMessage) throws JSONException{

        if (items.containsKey(storeKey)) {
            User user = items.get(storeKey).getItem();

            user.mergeJson(json);

        } else {

            User user = new User();
            user.setupUser(json);
            user.setOtherInfo(json);

            items.put(storeKey, new StoreItem<User>(user));
        }

        return storeKey;
    }


    @Override
    protected String getBroadcastAction() {

        return "com.ixdevio.pod_updated";
    }


    public UserStoreItemGetter getGetter(String userUuid){
        return new UserStoreItemGetter(userUuid);
    }

    /**
     * An inner class, so processResponce can store into this UserStore. With checkForComplete
     * false, every cached user counts as complete; otherwise one still at the -999 pod value is
     * fetched again.
     */
    public class UserStoreItemGetter implements StoreItemGetter<User>{

        private String userUuid;
        private boolean checkForComplete = true;

        public UserStoreItemGetter(String userUuid){
            this.userUuid = userUuid;
        }

        @Override
        public StoreRequestBuilder getRequestBuilder() {

            Uri.Builder api = new Uri.Builder();
            // For uuid abc the segments are user_profile, get and abc; StoreRequestBuilder.build
            // puts the server string in front.
            api.appendEncodedPath("user_profile").appendEncodedPath("get").appendEncodedPath(userUuid);
            return new StoreRequestBuilder(api.toString(), JsonObjectRequest.Method.GET, null);
        }

        @Override
        public boolean isItemComplete(User item) {
            return checkForComplete ? item.getNumberOfPods() >= 0 : true;
        }

        public UserStoreItemGetter setCheckForComplete(boolean checkForComplete){
            this.checkForComplete = checkForComplete;
            return this;
        }

        @Override
        public void processResponce(String storeKey, JSONObject json) throws Exception {


            // A non-empty errors array throws, so _refresh reports failure to the listeners.
            // Otherwise the response must contain a user object.
            JSONArray errors = json.optJSONArray("errors");
            if(errors != null && errors.length() > 0){
                throw new Exception();
            }


            JSONObject userJson = json.getJSONObject("user");

            addOrUpdateFromJson(storeKey, userJson);
        }
    }


}
