/*
 * Collection description parsed from JSON: name, API base taken from the url key, empty-state
 * text, id and a subtype mapped from a string. The protected item list stays null here, so size
 * returns 0 and get returns null until a subclass fills items.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioCollection<T> {

    public static final int MINE_SUBTYPE = 0;
    public static final int FOLLOWING_SUBTYPE = 1;

    protected List<T> items = null;

    private String name = "";
    private String apiBase = "";
    /**
     * Stays -1 when the subtype is absent or is anything other than MINE or FOLLOWED.
     */
    private int subType = -1;
    private String emptyString = "";
    private int id = 0;

    public IxdevioCollection(JSONObject collectionJson) throws JSONException {
        name = JsonUtils.getStringIfExists(collectionJson, "name", name);
        apiBase = JsonUtils.getStringIfExists(collectionJson, "url", apiBase);
        emptyString = JsonUtils.getStringIfExists(collectionJson, "empty_string", emptyString);
        id = JsonUtils.getIntIfExists(collectionJson, "id", id);

        String sub = JsonUtils.getStringIfExists(collectionJson, "subtype", "");
        // "MINE" maps to 0 and "FOLLOWED" maps to 1; for example "Mine" in a different case
        // matches neither and leaves -1.
        if ("MINE".equals(sub)) {
            subType = MINE_SUBTYPE;
        } else if ("FOLLOWED".equals(sub)) {
            subType = FOLLOWING_SUBTYPE;
        }
    }

    public String getName() {
        return name;
    }

    public int getSubType() {
        return subType;
    }

    public String getApiBase() {
        return apiBase;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Once items is set, an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public T get(int index) {
        return items == null ? null : items.get(index);
    }

    public void followPod(String scid, boolean follow) {

    }

    public boolean isEmpty() {
        return (size() == 0);
    }

    public String getEmptyString() {
        return emptyString;
    }
}
