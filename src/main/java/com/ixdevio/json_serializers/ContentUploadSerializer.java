/*
 * Builds the JSON body for uploading one content item. The chained setters collect a type, a note,
 * target groups and an optional media nugget, and serialize writes them as a note plus a
 * one-element items array. Only the first added group supplies the pod, module and group UUIDs,
 * and the nugget adds its own fields inside that item.
 */
package com.ixdevio.json_serializers;

import android.util.JsonWriter;

import com.ixdevio.content_uploader.GroupDescriptor;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ContentUploadSerializer implements PassportServer.JsonSerializer {
    private String type;
    private String note = "";
    private MediaNugget nugget = null;
    /**
     * serialize reads only index 0, so addGroup must be called at least once before it. With an
     * empty list, groups.get(0) throws IndexOutOfBoundsException, and that exception is not caught
     * here.
     */
    private List<GroupDescriptor> groups = new ArrayList<>();

    public ContentUploadSerializer setType (String type) {
        this.type = type;
        return this;
    }

    public ContentUploadSerializer setNote (String note) {
        this.note = note;
        return this;
    }

    public ContentUploadSerializer setNugget (MediaNugget nugget) {
        this.nugget = nugget;
        return this;
    }

    public ContentUploadSerializer addGroup (GroupDescriptor group) {
        groups.add(group);
        return this;
    }

    @Override
    public String serialize() {
        String output = null;
        JsonWriter writer = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(480);
            writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.setIndent("  ");
            writer.beginObject();
            writer.name("note").value(note);
            writer.name("items");
            writer.beginArray();
            writer.beginObject();
            // If setType was never called, type is null and JsonWriter writes it as JSON null.
            writer.name("type").value(type);
            writer.name("pod_uuid").value(groups.get(0).getPodUuid());
            writer.name("module_uuid").value(groups.get(0).getModuleUuid());
            writer.name("group_uuid").value(groups.get(0).getGroupUuid());
            writer.name("title").value("");
            writer.name("summary").value("");
            if (nugget != null) {
                // The nugget writes its name/value pairs into the item object while it is still
                // open, so it must not begin or end an object of its own.
                nugget.addToJson(writer);
            }
            writer.endObject();
            writer.endArray();
            writer.endObject();
            // Flushing pushes the OutputStreamWriter's buffered characters into the byte stream;
            // reading the stream before this could miss the tail of the JSON.
            writer.flush();

            output = stream.toString("utf-8");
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
        // Null when writing failed; the exception is only printed.
        return output;
    }
}
