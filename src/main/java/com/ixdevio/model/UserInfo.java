/*
 * Immutable summary of a user profile parsed from JSON. Only uuid is required and throws
 * JSONException when missing. The other fields fall back to empty strings or a zero follower count
 * when absent.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final String userUUID;
    private final String username;
    private final String displayName;
    private final String profileUrl;
    private final int followerCount;
    private final String userIconUrl;

    public UserInfo(JSONObject newsJSON) throws JSONException {
        userUUID = newsJSON.getString("uuid");
        username = newsJSON.optString("user_name", "");
        displayName = newsJSON.optString("display_name", "");
        profileUrl = newsJSON.optString("profile_url", "");
        // optInt returns the fallback 0 when the key is missing or its value cannot be read as a
        // number.
        followerCount = newsJSON.optInt("follower_count", 0);
        // The profile picture is read through JsonUtils with an empty-string default, unlike the
        // optString calls above.
        userIconUrl = JsonUtils.getStringIfExists(newsJSON, "profile_pic_url", "");
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public String getUserIconUrl() {
        return userIconUrl;
    }
}
