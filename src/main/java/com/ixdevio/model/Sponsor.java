package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's sponsor, read from the user's "sponsor" object. A missing image_url gives "".
 */
public class Sponsor {

    private final String imageUrl;

    public Sponsor(JSONObject sponsorJSON) throws JSONException {
        imageUrl = JsonUtils.getStringIfExists(sponsorJSON, "image_url", "");
    }

    /**
     * May be relative to the server.
     */
    public String getImageUrl() {
        return imageUrl;
    }
}
