/*
 * User group model filled from JSON. Every field starts as an empty string, and each parse
 * overwrites only the fields whose keys are present. The constructor and both mergeJson overloads
 * all go through _extractJson, so later merges apply partial updates on top of the values already
 * held.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    /**
     * These defaults are the fallbacks passed to each lookup, so a group built from JSON lacking a
     * key reports "" for it.
     */
    private String scid = "";
    private String name = "";
    private String description = "";
    private String visibility = "";
    private String url = "";
    private String users_url = "";
    private String image_url = "";

    /**
     * Creation and modification times are kept as the raw strings from the JSON, not parsed into
     * dates.
     */
    private String created = "";
    private String created_by_user_uuid = "";
    private String created_by_user_display_name = "";
    private String created_by_user_profile_url = "";
    private String created_by_user_profile_pic_url = "";

    private String last_modified = "";
    private String last_modified_by_user_uuid = "";
    private String last_modified_by_user_display_name = "";
    private String last_modified_by_user_profile_url = "";
    private String last_modified_by_user_profile_pic_url = "";


    public static void create() {

    }

    public static void read(String scid) {

    }

    public static void udpate(String scid) {

    }

    public static void delete(String scid) {

    }

    /**
     * Initial parse; any field whose key is absent keeps its empty default.
     */
    public Group(JSONObject nodeJson) throws JSONException {
        _extractJson(nodeJson);
    }

    /**
     * The text is parsed before any field is touched, so malformed JSON throws JSONException and
     * leaves the group unchanged.
     */
    public void mergeJson(String nodeJson) throws JSONException {
        mergeJson(new JSONObject(nodeJson));
    }

    public void mergeJson(JSONObject nodeJson) throws JSONException {
        _extractJson(nodeJson);
    }

    /**
     * Each lookup passes the current field value as the fallback, so absent keys keep what they
     * had. Merging {"name":"B"} into a group with description "d" changes only name and leaves
     * description as "d".
     */
    private void _extractJson(JSONObject groupJson) throws JSONException{
        scid = JsonUtils.getStringIfExists(groupJson, "scid", scid);
        name = JsonUtils.getStringIfExists(groupJson, "name", name);
        description = JsonUtils.getStringIfExists(groupJson, "description", description);
        visibility = JsonUtils.getStringIfExists(groupJson, "visibility", visibility);
        url = JsonUtils.getStringIfExists(groupJson, "url", url);
        users_url = JsonUtils.getStringIfExists(groupJson, "users_url", users_url);
        image_url = JsonUtils.getStringIfExists(groupJson, "image_url", image_url);

        // Audit data for the creating user, read from the flat created_by_user_* keys rather than
        // a nested object.
        created = JsonUtils.getStringIfExists(groupJson, "created", created);
        created_by_user_uuid = JsonUtils.getStringIfExists(groupJson, "created_by_user_uuid", created_by_user_uuid);
        created_by_user_display_name = JsonUtils.getStringIfExists(groupJson, "created_by_user_display_name", created_by_user_display_name);
        created_by_user_profile_url = JsonUtils.getStringIfExists(groupJson, "created_by_user_profile_url", created_by_user_profile_url);
        created_by_user_profile_pic_url = JsonUtils.getStringIfExists(groupJson, "created_by_user_profile_pic_url", created_by_user_profile_pic_url);

        // The same flat layout for the last modifying user.
        last_modified = JsonUtils.getStringIfExists(groupJson, "last_modified", last_modified);
        last_modified_by_user_uuid = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_uuid", last_modified_by_user_uuid);
        last_modified_by_user_display_name = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_display_name", last_modified_by_user_display_name);
        last_modified_by_user_profile_url = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_profile_url", last_modified_by_user_profile_url);
        last_modified_by_user_profile_pic_url = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_profile_pic_url", last_modified_by_user_profile_pic_url);
    }

    public String getScid() {
        return scid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The getter names keep the JSON key spelling with underscores.
     */
    public String getUsers_url() {
        return users_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getCreated() {
        return created;
    }

    public String getCreated_by_user_uuid() {
        return created_by_user_uuid;
    }

    public String getCreated_by_user_profile_url() {
        return created_by_user_profile_url;
    }

    public String getCreated_by_user_display_name() {
        return created_by_user_display_name;
    }

    public String getCreated_by_user_profile_pic_url() {
        return created_by_user_profile_pic_url;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public String getLast_modified_by_user_uuid() {
        return last_modified_by_user_uuid;
    }

    public String getLast_modified_by_user_display_name() {
        return last_modified_by_user_display_name;
    }

    public String getLast_modified_by_user_profile_url() {
        return last_modified_by_user_profile_url;
    }

    public String getLast_modified_by_user_profile_pic_url() {
        return last_modified_by_user_profile_pic_url;
    }
}
