/*
 * One access grant prepared for display: a title, a thumbnail, an edit URL and a numeric level.
 * The levels map to labels: 300 edit, 200 list, 100 view, 0 owner. A grant is built either for the
 * owner from a uuid, at level 0, or from JSON naming a user, a user group or an invite. User JSON
 * is first stored in UserStore and then read back through it.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import org.json.JSONException;
import org.json.JSONObject;

public class Permission {

    private String editUrl = "";
    private String thumbUrl = "";
    private String title = "";
    /**
     * 300 is the level used when JSON lacks a permission value.
     */
    private int permission = 300;

    public Permission(String ownerUuid) {
        initFromUser(UserStore.getInstance().getWithToken(ownerUuid));
        // Owner level is set after initFromUser; that call only fills the title and thumbnail.
        permission = 0;
    }

    public Permission(JSONObject permissionJson) throws JSONException {
        //get common fields
        editUrl = JsonUtils.getStringIfExists(permissionJson, "url", "");
        // Only a non-empty URL gets the server prefix, so an absent url stays "".
        if (!editUrl.isEmpty()) {
            editUrl = PassportServer.addServerIfNeeded(editUrl);
        }

        permission = JsonUtils.getIntIfExists(permissionJson, "permission", 300);

        //check if contains user, group, or invite
        if (permissionJson.has("user")) {
            JSONObject userJson = permissionJson.getJSONObject("user");
            // The user is stored first so that the lookup on the next line finds it.
            UserStore.getInstance().addOrUpdateFromJson(userJson.getString("uuid"), userJson);
            initFromUser(UserStore.getInstance().getWithToken(userJson.getString("uuid")));
        } else if (permissionJson.has("user_group")) {
            JSONObject groupJson = permissionJson.getJSONObject("user_group");
            title = JsonUtils.getStringIfExists(groupJson, "name", "Unknown Group");
            // A group without an image falls back to a relative default path, which the next line
            // prefixes with the server.
            thumbUrl = JsonUtils.getStringIfExists(groupJson, "image_url", "/images/user_group.png");
            thumbUrl = PassportServer.addServerIfNeeded(thumbUrl);
        } else if (permissionJson.has("invite")) {
            JSONObject invite = JsonUtils.getObjectIfExists(permissionJson, "invite");
            if (invite != null) {
                // An invite is shown by its email address.
                title = JsonUtils.getStringIfExists(invite, "email_address");
            }
        }
    }

    public String getEditUrl() {
        return editUrl;
    }

    public int getPermissionLevel() {
        return permission;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitleString() {
        return title;
    }

    public String getPermissionString() {
        String s;

        // Any level without a case, such as 150, gives "Don't know".
        switch (permission) {
            case 300:
                s = "Can edit";
                break;
            case 200:
                s = "Can list";
                break;
            case 100:
                s = "Can view";
                break;
            case 0:
                s = "Owner";
                break;
            default:
                s = "Don't know";
        }

        return s;
    }

    private void initFromUser(User user) {
        // A null user leaves the title and thumbnail unchanged; a non-empty picture URL gets the
        // server prefix.
        if (user != null) {
            title = user.getDisplayName();
            thumbUrl = user.getPicURL();
            if (!thumbUrl.isEmpty()) {
                thumbUrl = PassportServer.addServerIfNeeded(thumbUrl);
            }
        }
    }
}
