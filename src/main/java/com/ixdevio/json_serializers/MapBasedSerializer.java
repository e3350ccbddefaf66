/*
 * Serializes a flat map of string keys to string values as one indented JSON object. Subclasses
 * fill the protected items map through their own setters and inherit serialize unchanged.
 */
package com.ixdevio.json_serializers;

import android.util.JsonWriter;

import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MapBasedSerializer implements PassportServer.JsonSerializer {
    /**
     * A HashMap, so the key order in the output is not defined, and putting the same key twice
     * keeps only the last value.
     */
    protected Map<String, String> items;

    public MapBasedSerializer () {
        super();
        items = new HashMap<>();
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
            for (Map.Entry<String, String> entry : items.entrySet()) {
                writer.name(entry.getKey())
                        .value(entry.getValue());
            }
            writer.endObject();
            // Flushing before toString makes sure the writer's buffered text has reached the byte
            // stream.
            writer.flush();

            output = stream.toString("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns null if an IOException occurred while writing.
        return output;
    }
}
