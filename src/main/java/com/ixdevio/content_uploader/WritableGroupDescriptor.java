/*
 * GroupDescriptor whose three getters each return one constant string, whatever pod uuid and
 * indices the constructor receives.
 */
package com.ixdevio.content_uploader;

public class WritableGroupDescriptor implements GroupDescriptor {
    private final String podUuid;
    private final String moduleUuid;
    private final String groupUuid;


    public WritableGroupDescriptor(String podUuid, int moduleIndex, int groupIndex) {
        this.podUuid = "";
        moduleUuid = "";
        groupUuid = "";
    }

    @Override
    public String getPodUuid() {
        return "";
    }

    @Override
    public String getModuleUuid() {
        return "";
    }

    @Override
    public String getGroupUuid() {
        return "";
    }
}
