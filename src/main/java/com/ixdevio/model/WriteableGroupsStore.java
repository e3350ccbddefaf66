/*
 * Lazily created singleton holding the group descriptors the user can write to, filled from a JSON
 * string and kept ordered by pod name. freeInstance drops the instance, so the next getInstance
 * starts empty. Each addFromJsonString call appends to the groups already held and then re-sorts
 * the whole list.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteableGroupsStore {
    private List<ChoosableGroupDescriptor> groups = new ArrayList<ChoosableGroupDescriptor>();

    private WriteableGroupsStore() {
    }

    private static WriteableGroupsStore _writeableGroups = null;

    public static WriteableGroupsStore getInstance() {
        if (_writeableGroups == null)
            _writeableGroups = new WriteableGroupsStore();
        return _writeableGroups;
    }

    public static void freeInstance() {
        _writeableGroups = null;
    }

    /**
     * Reads the static field directly, so calling it after freeInstance reports 0 without creating
     * a new store.
     */
    public static int size() {
        return _writeableGroups == null ? 0 : _writeableGroups.groups.size();
    }

    public void add(ChoosableGroupDescriptor group) {
        // Rejecting null here keeps null elements out of the list that the comparator and
        // findByGroupUuid walk.
        if (group == null)
            throw new NullPointerException();

        groups.add(group);
    }

    public ChoosableGroupDescriptor get(int position) {
        return groups.get(position);
    }

    /**
     * Linear scan returning the first group whose uuid matches, or null when none matches.
     */
    public ChoosableGroupDescriptor findByGroupUuid(String uuid) {
        for (ChoosableGroupDescriptor g : groups) {
            if (g.getGroupUuid().equals(uuid))
                return g;
        }

        return null;
    }

    public void addFromJsonString(String str) {
        try {
            JSONObject jobj = new JSONObject(str);
            // consumeJSONArray yields untyped objects built as ChoosableGroupDescriptor, hence the
            // cast.
            for (Object g : JsonUtils.consumeJSONArray(jobj, "groups", ChoosableGroupDescriptor.class))
                add((ChoosableGroupDescriptor) g);
            sortGroupsByPod();
        } catch (JSONException e) {
            // On a parse error the exception is only logged and sortGroupsByPod is skipped.
            e.printStackTrace();
        }
    }

    private void sortGroupsByPod()
    {
        Collections.sort(groups, new GroupPodNameComparator());
    }

    public class GroupPodNameComparator implements Comparator<ChoosableGroupDescriptor> {
        @Override
        public int compare(ChoosableGroupDescriptor left, ChoosableGroupDescriptor right) {
            // Case-insensitive, so "alpha" sorts before "Beta". Collections.sort is stable, so
            // groups with equal pod names keep their insertion order.
            return left.getPodName().compareToIgnoreCase(right.getPodName());
        }
    }
}
