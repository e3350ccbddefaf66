/*
 * One picked media item: its type, display name, size, local file, and the JSON fields it adds for
 * upload.
 */
package com.ixdevio.mediagetters;

import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;

public interface MediaNugget {
    String getNodeType ();
    MediaType getMediaType ();

    String getDisplayName ();
    long getUploadSize ();
    File getFile ();

    void addToJson (JsonWriter writer) throws IOException;
}
