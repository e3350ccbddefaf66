/*
 * Single shared store of groups, keyed by a store key, built on the Store base class. Fetched JSON
 * reaches _addOrUpdateFromJson, which merges into an existing group in place or adds a new one.
 * References held elsewhere therefore see the updated fields. The nested getter builds a GET
 * request for user_groups/<scid> with a versioned accept header. It rejects any response that
 * carries a non-empty errors array before reading the group.
 */
package com.ixdevio.model;

import android.net.Uri;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupStore extends Store<Group> {
    private static GroupStore _instance = new GroupStore();

    private GroupStore() {

    }

    public static GroupStore getInstance() {
        return _instance;
    }

    /**
     * After this, getInstance returns null because nothing recreates the instance, while size
     * reports 0.
     */
    public static void freeInstance() {
        _instance = null;
    }

    public static int size() {
        return (_instance == null ? 0 : _instance.items.size());
    }

    /**
     * Replaces any entry already under uuid with a fresh wrapper rather than merging.
     */
    public void addGroup(Group group, String uuid) {
        items.put(uuid, new StoreItem<Group>(group));
    }

    /**
     * An existing entry is merged with mergeJson, so absent keys keep their old values.
     * shouldBroadcastMessage is not consulted here.
     */
    @Override
    protected String _addOrUpdateFromJson(String storeKey, JSONObject json, boolean shouldBroadcastMessage) throws JSONException {
        if (items.containsKey(storeKey)){
            Group group = items.get(storeKey).getItem();
            group.mergeJson(json);
        } else {
            Group group = new Group(json);
            items.put(storeKey, new StoreItem<Group>(group));
        }

        return storeKey;
    }

    @Override
    protected String getBroadcastAction() {
        return "com.ixdevio.pod_updated";
    }

    public class GroupStoreItemGetter implements StoreItemGetter<Group> {

        private String scid;

        public GroupStoreItemGetter(String scid) {
            this.scid = scid;
        }

        @Override
        public Store.StoreRequestBuilder getRequestBuilder() {
            Uri.Builder api = new Uri.Builder();
            // The scid is appended encoded, so it must already be URL-safe; the result is the
            // relative path user_groups/<scid>.
            api.appendEncodedPath("user_groups").appendEncodedPath( scid);

            return (new Store.StoreRequestBuilder(api.toString(), Request.Method.GET, null))
                    .setAccept("application/vnd.ixdevio-user-group+json;v=1");
        }

        @Override
        public void processResponce(String storeKey, JSONObject response) throws Exception {

            // The errors array is checked before user_group is read, so an error reply throws
            // instead of failing on a missing key.
            JSONArray errors = response.optJSONArray("errors");
            if ((errors != null) && (errors.length() > 0)) {
                throw new Exception();
            }

            JSONObject groupJson = response.getJSONObject("user_group");
            addOrUpdateFromJson(storeKey, groupJson);
        }

        @Override
        public boolean isItemComplete(Group item) {
            // Returns true for any group.
            return true;
        }
    }

    public GroupStoreItemGetter getGetter(String scid) {
        return new GroupStoreItemGetter(scid);
    }
}
