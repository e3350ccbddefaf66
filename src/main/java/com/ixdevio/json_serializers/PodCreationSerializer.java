/*
 * Adds a name setter to MapBasedSerializer, so the output is a one-key object such as {"name":
 * "Lab"}.
 */
package com.ixdevio.json_serializers;

public class PodCreationSerializer extends MapBasedSerializer {
    public PodCreationSerializer setPodName(String name) {
        items.put("name", name);
        return this;
    }
}
