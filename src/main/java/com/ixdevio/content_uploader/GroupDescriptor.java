/*
 * Supplies pod, module and group uuids through three string getters.
 */
package com.ixdevio.content_uploader;

public interface GroupDescriptor {
    String getPodUuid();
    String getModuleUuid();
    String getGroupUuid();
}
