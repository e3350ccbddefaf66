/*
 * Holds one content section's title, type, layout options and uuid, read from required JSON keys;
 * any missing key throws JSONException. Child section uuids are attached afterwards through
 * addSubSection.
 */
package com.ixdevio.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Section {

    private String title;
    private String sectionType;
    private String layoutOptions;
    private String UUID;

    /**
     * Stays null until the first addSubSection, so getSubSections returns null, not an empty list,
     * for a section without children.
     */
    ArrayList<String> subSections = null;

    public Section(JSONObject inContentSection) throws JSONException {
        title = inContentSection.getString("title");
        sectionType = inContentSection.getString("section_type");
        layoutOptions = inContentSection.getString("layout_options");
        UUID = inContentSection.getString("uuid");
    }

    public String getTitle() {
        return title;
    }

    public String getSectionType() {
        return sectionType;
    }

    public String getLayoutOptions() {
        return layoutOptions;
    }

    public String getUUID() { return UUID; }

    public ArrayList<String> getSubSections() {
        return subSections;
    }

    @Override
    public String toString() {
        // String conversion of a section yields just its title.
        return getTitle();
    }

    public void addSubSection(String inUUID) {
        if (subSections == null) {
            subSections = new ArrayList<String>();
        }
        // Duplicates are kept, and uuids stay in the order they were added.
        subSections.add(inUUID);
    }
}
