package com.ixdevio.stuff_from_passport_lib.api;

/**
 * One entry of a user's profile_links: a name and a url. User uses the url as the uuid too.
 */
public class ProfileLink {

    private String name = "";
    private String url = "";
    private String uuid = "";

    public ProfileLink() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
