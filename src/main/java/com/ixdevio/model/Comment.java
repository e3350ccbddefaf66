/*
 * Models one comment, either parsed from server JSON or created locally right after the user posts
 * text. The creation timestamp is parsed once into date, which compareTo uses to sort comments
 * oldest first; the raw created string is kept apart for display. Author details live in the
 * nested CommentUser, and the owner getters return empty strings when there is no author.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Comparable<Comment> {

    private final String body;
    private final String uuid;
    private final String url;
    private final boolean canDelete;
    private final String created;
    private final CommentUser commentAuthor;

    private Date date;

    /**
     * body, uuid, created and url are required: getString throws JSONException if any is missing.
     * can_delete defaults to false, and optJSONObject hands CommentUser null when there is no user
     * object. The url is passed through addServerIfNeeded before it is stored.
     */
    public Comment (JSONObject commentObject)throws JSONException {

        body = commentObject.getString("body");
        uuid = commentObject.getString("uuid");
        canDelete = commentObject.optBoolean("can_delete");
        created = commentObject.getString("created");
        commentAuthor = new CommentUser(commentObject.optJSONObject("user"));
        url = PassportServer.addServerIfNeeded(commentObject.getString("url"));

        // parse the timestamp once and cache the resulting date
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        // Locale.ENGLISH keeps parsing independent of the device locale. A timestamp that doesn't
        // fit the pattern leaves date null, and compareTo then sorts the comment ahead of dated
        // ones.
        try {
            date = timeStampFormatter.parse(created);
        } catch (ParseException e){
            date = null;
            e.printStackTrace();
        }
    }

    // a utility constructor used to do the post when you dont want to pick up UUID
    public Comment(String commentText) {
        // With no server response, uuid and url are empty, created is the display text "just now",
        // and the author is null, so every owner getter returns "". date is the current time, so
        // this comment normally sorts after older server comments.
        body = commentText;
        uuid = "";
        url = "";
        canDelete = true;
        created = "just now";
        commentAuthor = null;

        date = new Date();
    }

    public String getBody() {
        return body;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    public boolean canDelete() {
        return canDelete;
    }

    /**
     * Returns the raw created text, which is "just now" for a locally created comment, and never
     * the parsed date.
     */
    public String getTimeString() {
        return created;
    }

    public CommentUser getCommentAuthor() {
        return commentAuthor;
    }

    /**
     * Each owner getter falls back to "" when commentAuthor is null.
     */
    public String getOwnerUserName () {
        return commentAuthor != null ? commentAuthor.getUserName() : "";
    }

    public String getOwnerProfileUrl () {
        return commentAuthor != null ? commentAuthor.getProfileUrl() : "";
    }

    public String getOwnerDisplayName () {
        return commentAuthor != null ? commentAuthor.getDisplayName() : "";
    }

    public String getOwnerThumbUrl () {
        return commentAuthor != null ? commentAuthor.getThumbUrl() : "";
    }

    public String getOwnerUuid () {
        return commentAuthor != null ? commentAuthor.getUuid() : "";
    }


    @Override
    public int compareTo(Comment another) {
        // Ascending order, oldest first. A comment without a date sorts before dated ones.
        if (date == null) {
            return another.date == null ? 0 : -1;
        }
        // Together with the check above, this keeps the null cases symmetric (null against dated
        // gives -1, dated against null gives 1), so sorting stays consistent.
        if (another.date == null) {
            return 1;
        }
        return date.compareTo(another.date);
    }

    /**
     * Author fields are read with an empty-string fallback passed for each key.
     */
    static public class CommentUser {

        private final String userName;
        private final String profileURL;
        private final String displayName;
        private final String uuid;
        private final String profilePicURL;

        public CommentUser (JSONObject commentUserObject) throws JSONException {
            userName = JsonUtils.getStringIfExists(commentUserObject, "user_name", "");
            profileURL = JsonUtils.getStringIfExists(commentUserObject, "profile_url", "");
            displayName = JsonUtils.getStringIfExists(commentUserObject, "display_name", "");
            uuid = JsonUtils.getStringIfExists(commentUserObject, "uuid", "");

            String workingUrl = JsonUtils.getStringIfExists(commentUserObject, "profile_pic_url", "");
            // The server is added only to a non-empty picture URL, so an empty value stays empty
            // and is never passed to addServerIfNeeded.
            if (!workingUrl.isEmpty()) {
                workingUrl = PassportServer.addServerIfNeeded(workingUrl);
            }
            profilePicURL = workingUrl;
        }

        public String getUserName () {
            return userName;
        }

        public String getProfileUrl () {
            return profileURL;
        }

        public String getDisplayName () {
            return displayName;
        }

        public String getThumbUrl () {
            return profilePicURL;
        }

        public String getUuid () {
            return uuid;
        }
    }
}
