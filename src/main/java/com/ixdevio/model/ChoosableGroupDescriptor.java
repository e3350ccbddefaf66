/*
 * Holds a pod, group and module that a user can choose, plus the user's identity and a feature
 * flag. It is built once from a server JSON object, never changes afterwards, and is read through
 * GroupDescriptor getters.
 */
package com.ixdevio.model;

import com.ixdevio.content_uploader.GroupDescriptor;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoosableGroupDescriptor implements GroupDescriptor {

    /**
     * The pod, group and module fields each hold an icon URL, an identifier and a display name or
     * title.
     */
    private final String podIconUrl;
    private final String podUuid;
    private final String podName;

    private final String groupIconUrl;
    private final String groupTitle;
    private final String groupUuid;

    private final String moduleIconUrl;
    private final String moduleUuid;
    private final String moduleTitle;

    /**
     * The identity of the user the choice belongs to, along with the flag read from
     * is_ixdevio_enabled.
     */
    private final String userUuid;
    private final String userDisplayName;
    private final boolean isIxdevioEnabled;

    /**
     * Every field is read by its snake_case key through JsonUtils helpers, so the key strings here
     * must match the server's field names exactly. The constructor declares JSONException for
     * failures raised while reading.
     */
    public ChoosableGroupDescriptor(JSONObject inJSON) throws JSONException {

        podIconUrl = JsonUtils.getStringIfExists(inJSON, "pod_icon_url");
        podUuid = JsonUtils.getStringIfExists(inJSON, "pod_uuid");
        podName = JsonUtils.getStringIfExists(inJSON, "pod_name");

        groupIconUrl = JsonUtils.getStringIfExists(inJSON, "group_icon_url");
        groupTitle = JsonUtils.getStringIfExists(inJSON, "group_title");
        groupUuid = JsonUtils.getStringIfExists(inJSON, "group_uuid");

        moduleIconUrl = JsonUtils.getStringIfExists(inJSON, "module_icon_url");
        moduleUuid = JsonUtils.getStringIfExists(inJSON, "module_uuid");
        moduleTitle = JsonUtils.getStringIfExists(inJSON, "module_title");

        userUuid = JsonUtils.getStringIfExists(inJSON, "user_uuid");
        userDisplayName = JsonUtils.getStringIfExists(inJSON, "user_display_name");

        // is_ixdevio_enabled is optional in the same way.
        isIxdevioEnabled = JsonUtils.getBooleanIfExists(inJSON, "is_ixdevio_enabled");

    }

    public String getPodIconUrl() {
        return podIconUrl;
    }

    public String getPodUuid() {
        return podUuid;
    }

    public String getModuleUuid() {
        return moduleUuid;
    }

    public String getGroupUuid() {
        return groupUuid;
    }

    public String getPodName() {
        return podName;
    }

    public String getGroupIconUrl() {
        return groupIconUrl;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getModuleIconUrl() {
        return moduleIconUrl;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public boolean isIxdevioEnabled() {
        return isIxdevioEnabled;
    }
}
