/*
 * Builds an ordered list of pod scids from one named JSON array. Each node's full JSON goes into
 * the shared NodeStore, so the list itself holds only ids. The constructor registers the instance
 * on the VolleyBall event bus, so node-deletion events remove matching scids. A collection named
 * "Following" also tracks follow and unfollow calls.
 */
package com.ixdevio.model;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioPodCollection extends IxdevioCollection<String> {
    private boolean isFollowCollection = false;

    public IxdevioPodCollection(JSONObject collectionJson, String arrayName) throws JSONException {
        super(collectionJson);
        JSONArray nodes = collectionJson.getJSONArray(arrayName);
        items = new ArrayList<>(nodes.length());
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String scid = node.getString("scid");
            // The node is stored before its scid is listed, so any scid read from this list can
            // already be looked up in the store.
            NodeStore.getInstance().addOrUpdateFromJson(scid, node);
            items.add(scid);
        }
        // The match is exact and case-sensitive, and only a collection that matches reacts to
        // followPod.
        isFollowCollection = getName().equals("Following");
        VolleyBall.getInstance().getBus().register(this);
    }
    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted oeNodeDeleted)  {
        for(String scid : oeNodeDeleted.scids) {
            // ArrayList.remove(Object) drops only the first equal entry, so a scid listed twice
            // keeps one copy.
            items.remove(scid);
        }
    }
    @Override
    public void followPod(String scid, boolean isFollow) {
        // Following appends even if the scid is already present. Unfollowing a scid that is not
        // listed does nothing.
        if (isFollowCollection){
            if(isFollow)
                items.add(scid);
            else
                items.remove(scid);
        }
    }

    public String getPodScid(int position) {
        return get(position);
    }

}
