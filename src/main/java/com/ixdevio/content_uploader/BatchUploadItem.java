/*
 * One upload unit: a media nugget plus the pending node id the upload will resolve. Subclasses
 * supply the JSON body and API path; getFile returns the nugget's file.
 */
package com.ixdevio.content_uploader;

import com.ixdevio.mediagetters.MediaNugget;

import java.io.File;

import org.json.JSONException;

public abstract class BatchUploadItem {
    protected final MediaNugget nugget;
    protected final String pendingScid;

    public BatchUploadItem(MediaNugget nugget, String pendingScid) {
        this.nugget = nugget;
        this.pendingScid = pendingScid;
    }

    abstract String getJson() throws JSONException;

    abstract String getApi();

    File getFile() {
        return nugget.getFile();
    }

    public String getPendingScid() {
        return pendingScid;
    }
}
