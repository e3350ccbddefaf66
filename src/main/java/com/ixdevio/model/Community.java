/*
 * Wraps one community's JSON object, keeping the original for getcommunityJSON and copying its
 * string fields with an empty-string fallback for each key. Two settings are also offered as
 * flags, each by a case-insensitive comparison: color mode against "DARK" and branding against
 * "CUSTOM".
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Community {

    private String branding;
    private String imageUrl;
    private String created;
    private String color;
    private String name;
    private String colorMode;
    private String membersUrl;
    private String url;
    private String scid;

    private static final String DARK_STRING = "DARK";
    private static final String CUSTOM_STRING = "CUSTOM";

    JSONObject communityJSON;

    public Community(JSONObject communityJSON) throws JSONException {

        this.communityJSON = communityJSON;

        branding = JsonUtils.getStringIfExists(communityJSON, "branding", "");
        imageUrl = JsonUtils.getStringIfExists(communityJSON, "image_url", "");
        created = JsonUtils.getStringIfExists(communityJSON, "created", "");
        color = JsonUtils.getStringIfExists(communityJSON, "color", "");
        name = JsonUtils.getStringIfExists(communityJSON, "name", "");
        colorMode = JsonUtils.getStringIfExists(communityJSON, "color_mode", "");
        membersUrl = JsonUtils.getStringIfExists(communityJSON, "members_url", "");
        url = JsonUtils.getStringIfExists(communityJSON, "url", "");
        scid = JsonUtils.getStringIfExists(communityJSON, "scid", "");
    }


    public JSONObject getcommunityJSON() {
        return communityJSON;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCreated() {
        return created;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public String getColorMode() {
        return colorMode;
    }

    public boolean isColorModeDark() {
        // "dark", "Dark" and "DARK" all give true; an empty colorMode gives false.
        return DARK_STRING.equalsIgnoreCase(colorMode);
    }

    public String getMembersUrl() {
        return membersUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getScid() {
        return scid;
    }

    public String getBrandingString() {
        return branding;
    }

    public boolean getBrandingBoolean() {
        // True only for "CUSTOM" in any letter case; any other branding, including an empty one,
        // gives false.
        return CUSTOM_STRING.equalsIgnoreCase(branding);
    }

    public boolean isPublicIxdevio() {
        // Compares scid with a fixed literal; an empty scid never matches.
        return "rW9mw".equals(scid);
    }

}
