/*
 * Collects nuggets for one upload batch in three index-aligned lists, so a subclass's
 * getBatchItem(i) can pair nugget i with pending id i. size counts nuggets.
 */
package com.ixdevio.content_uploader;

import com.ixdevio.mediagetters.MediaNugget;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchUploadJob {
    protected List<MediaNugget> nuggets = new ArrayList<>();
    protected List<String> announcements = new ArrayList<>();
    protected List<String> pendingScids = new ArrayList<>();

    public void addNugget(MediaNugget nugget, String announcement, String pendingScid) {
        this.announcements.add(announcement);
        this.nuggets.add(nugget);
        this.pendingScids.add(pendingScid);
    }

    abstract BatchUploadItem getBatchItem(int i);

    abstract void itemsUploaded();

    abstract String getUploadTitle();

    long getUploadSize() {
        // Adds a fixed 1000 bytes per item for the JSON part: nuggets of 2000 and 3000 bytes give
        // 2000+1000+3000+1000 = 7000.
        long roughJsonSize = 1000;
        long runningTotal = 0;
        for (MediaNugget nugget : nuggets) {
            runningTotal += nugget.getUploadSize() + roughJsonSize;
        }
        return runningTotal;
    }

    int size() {
        return nuggets.size();
    }
}
