package com.ixdevio.util;

import android.net.Uri;

import com.android.volley.Request;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

/**
 * Likes of a node: POST /n/<scid>/_/likes likes it, DELETE on the same path unlikes it, and GET
 * pages its likers as {users, next_page_url}.
 */
public class LikeUtils {

    /**
     * Changes the node locally at once, then tells the server. The server's answer is not
     * waited for or read. Returns the node's new like count.
     */
    public static int likeNode(Node node, boolean like) {
        int count = node.like(like);

        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(getLikesApi(node.getScid()).toString())
                .setMethod(like ? Request.Method.POST : Request.Method.DELETE)
                .setAcceptHeader("application/vnd.ixdevio-errors+json");
        VolleyBall.getInstance().getQueue().add(builder.build());

        return count;
    }

    /**
     * Absolute URL of the first page of the node's likers.
     */
    public static String getLikersApiString(String scid) {
        Uri.Builder api = getLikesApi(scid);
        api.appendQueryParameter("limit", Integer.toString(10));
        return PassportServer.getServerString() + api.toString();
    }

    private static Uri.Builder getLikesApi(String scid) {
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");
        api.appendEncodedPath(scid);
        api.appendEncodedPath("_");
        api.appendEncodedPath("likes");
        return api;
    }
}
