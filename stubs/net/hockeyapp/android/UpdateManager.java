/*
 * A replacement of HockeySDK (net.hockeyapp.android.UpdateManager) written for this project, with
 * only the members the code calls: a plain stand-in of the update service that records the
 * registrations and checks nothing.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

    /** How many times register was called. */
    public static int registerCount = 0;
    /** True between register and unregister. */
    public static boolean registered = false;

    public static void register(Activity activity) {
        registerCount++;
        registered = true;
    }

    public static void unregister() {
        registered = false;
    }
}
