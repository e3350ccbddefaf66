/*
 * Counts started activities in shared static state and sends a local broadcast when the count
 * rises from 0 to 1, and again when it falls to 0 or below.
 */
package com.ixdevio.activity.bases;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.applications.BaseApplication;

public class ActivityCounter {
    private static int activityCount = 0;

    public static void incrementActCount() {
        activityCount ++;
        if (activityCount == 1) {
            Intent intent = new Intent("come.ixdevio.audio_states");
            // setAction replaces the action passed to the constructor, so receivers see this
            // second string.
            intent.setAction("appbackfrombackground");
            LocalBroadcastManager.getInstance(BaseApplication.getContext())
                    .sendBroadcast(intent);
        }
    }

    public static void decrementActCount() {
        activityCount --;
        if (activityCount <= 0) {
            Intent intent = new Intent("come.ixdevio.audio_states");
            intent.setAction("appinbackground");
            LocalBroadcastManager.getInstance(BaseApplication.getContext())
                    .sendBroadcast(intent);
        }
    }

}
