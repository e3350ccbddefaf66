/*
 * Upload job whose items post each nugget as a node under the parent id given to the constructor.
 * Each BatchUploadItem_node builds a small JSON body naming the nugget's node type and referencing
 * the multipart part file1. It also builds an API path from the parent id. itemsUploaded does
 * nothing for this job.
 */
package com.ixdevio.content_uploader;

import android.net.Uri;
import android.util.JsonWriter;

import com.ixdevio.mediagetters.MediaNugget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class BatchUploadJob_node extends BatchUploadJob {
    private final String skid;

    public BatchUploadJob_node(String skid) {
        super();
        this.skid = skid;
    }

    @Override
    BatchUploadItem getBatchItem(int i) {
        // Every item gets the same parent id, skid, alongside the nugget and pending id at index
        // i.
        return new BatchUploadItem_node(this.nuggets.get(i), skid, this.pendingScids.get(i));
    }

    @Override
    public String getUploadTitle() {
        return "SolraRex Upload";
    }

    @Override
    void itemsUploaded() {
        return;
    }

    private static class BatchUploadItem_node extends BatchUploadItem {
        private String scid;

        public BatchUploadItem_node(MediaNugget nugget, String scid, String pendingScid) {
            super(nugget, pendingScid);
            this.scid = scid;
        }

        @Override
        String getJson() throws JSONException {
            JsonWriter writer = null;
            String returnString = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(480);
                // The writer buffers into bos, so flush must run before bos is read; an
                // IOException leaves the result null.
                writer = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));
                writer.setIndent("  ");
                writer.beginObject();
                writer.name("type").value(nugget.getNodeType());
                if (nugget.getMediaType() != null &&
                        nugget.getMediaType().getType() == null)
                    nugget.getFile().getName();
                // Refers to the multipart part named file1 that UploadService attaches when the
                // nugget has a file.
                writer.name("content_src_url").value("cid:file1");
                writer.endObject();
                writer.flush();
                returnString = bos.toString("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnString;
        }

        @Override
        String getApi() {
            Uri.Builder api = new Uri.Builder();
            // Encoded appends skip escaping, so the parent id enters the path as given. The result
            // is a relative path of segments n, the id and _, with no scheme or host.
            api.appendEncodedPath("n")
                    .appendEncodedPath(this.scid)
                    .appendEncodedPath("_");
            return api.toString();
        }
    }
}
