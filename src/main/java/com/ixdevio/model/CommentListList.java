/*
 * Shared registry that maps a comment-thread key to its CommentController, so every caller asking
 * for the same key gets one controller. getInstance creates it lazily. The static clear empties
 * the map without creating or discarding the instance.
 */
package com.ixdevio.model;

import com.ixdevio.util.CommentController;

import java.util.HashMap;
import java.util.Map;

public class CommentListList {

    private static CommentListList _comments = null;
    Map<String, CommentController> comments = new HashMap<String, CommentController>();

    private CommentListList() { }

    static public CommentListList getInstance() {
        if (_comments == null) {
            _comments = new CommentListList();
        }
        return _comments;
    }

    static public void clear() {
        if (_comments != null) {
            _comments.comments.clear();
        }
    }

    /**
     * Replaces any controller already stored under the key.
     */
    public void addCommentsForUuid(String uuid, CommentController inComments) {
        comments.put(uuid, inComments);
    }

    /**
     * On a miss, a controller is built for the key and stored, so later calls return that same
     * object.
     */
    public CommentController getCommentsForUuid(String scid) {
        CommentController controller;
        if (comments.containsKey(scid)) {
            controller = comments.get(scid);
        } else {
            CommentController cc = new CommentController(scid);
            comments.put(scid, cc);
            controller = comments.get(scid);
        }
        return controller;
    }
}
