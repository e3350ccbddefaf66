/*
 * Represents a web link as a media nugget. It has no node type, media type or local file, and it
 * adds only a url and an optional title to the upload JSON. It implements Parcelable by writing
 * url and then title.
 */
package com.ixdevio.mediagetters;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;

public class MediaNuggetUrl implements MediaNugget, Parcelable {
    private final String url;
    private String title = null;

    public MediaNuggetUrl(String incomingUrl) throws MediaGetter.IncompatableTypeException {
        url = incomingUrl;
    }

    public MediaNuggetUrl setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String getNodeType() {
        return null;
    }

    @Override
    public MediaType getMediaType() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return url;
    }

    @Override
    public long getUploadSize() {
        // A fixed size reported for every link, whatever the URL's length.
        return 500;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public void addToJson(JsonWriter writer) throws IOException {
        writer.name("url").value(url);
        // An unset title adds no key at all, rather than a null value.
        if (title != null) {
            writer.name("title").value(title);
        }
    }

    //////////////////
    // Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these back in the same order; title may be null,
        // which Parcel.writeString allows.
        dest.writeString(url);
        dest.writeString(title);
    }

    private MediaNuggetUrl(Parcel in) {
        url = in.readString();
        title = in.readString();
    }

    public static final Parcelable.Creator<MediaNuggetUrl> CREATOR = new Parcelable.Creator<MediaNuggetUrl>() {
        @Override
        public MediaNuggetUrl createFromParcel(Parcel in) {
            return new MediaNuggetUrl(in);
        }

        @Override
        public MediaNuggetUrl[] newArray(int size) {
            return new MediaNuggetUrl[size];
        }
    };
    // end of Parcelable implementation
    ////////////////

}
