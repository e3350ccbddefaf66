/*
 * A replacement of HockeySDK (net.hockeyapp.android.CrashManager) written for this project, with
 * only the members the code calls: a plain stand-in of the crash-report service that records the
 * registrations and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    /** How many times register was called. */
    public static int registerCount = 0;

    public static void register(Context context) {
        registerCount++;
    }
}
