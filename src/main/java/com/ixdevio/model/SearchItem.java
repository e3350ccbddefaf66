/*
 * Parses one search result from JSON into immutable fields. For results of type "vault" it also
 * registers the embedded node with NodeStore and keeps the scid the store returns. It takes edit
 * permission from that node's public flag. Other types get an empty scid and are always editable.
 */
package com.ixdevio.model;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeFactory;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem {
    private final String title;
    private final String imageUrl;
    private final String description;
    private final String subtitle;
    private final String itemUuid;
    private final String type;
    private final String scid;
    private final boolean canEdit;

    public SearchItem(JSONObject item)  throws JSONException {
        this.title = JsonUtils.getString(item, "title");
        this.imageUrl = JsonUtils.getString(item, "image_url");
        this.description = JsonUtils.getString(item, "description");
        this.subtitle = JsonUtils.getString(item, "subtitle");
        this.itemUuid = JsonUtils.getString(item, "uuid");
        this.type = JsonUtils.getString(item, "type");

        if (type.equals("vault")) {
            // The node JSON is read twice: once into a local Node only to read its public flag,
            // and once by the store, whose return value becomes the scid.
            Node node = NodeFactory.makeNode(item.getJSONObject("node"));
            this.scid = NodeStore.getInstance().addNode(item.getJSONObject("node"));
            this.canEdit = node.isPublic();
        } else {
            this.scid = "";
            this.canEdit = true;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Only null is rejected, so an empty string counts as a valid image URL.
     */
    public boolean hasValidImageUrl() {
        return (getImageUrl() != null);
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getItemUuid() {
        return itemUuid;
    }

    public String getType() {
        return type;
    }

    public String getScid() {
        return scid;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isCanEdit() {
        return canEdit;
    }
}
