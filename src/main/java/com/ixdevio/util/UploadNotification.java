/*
 * Posts or updates the notification for an upload batch, choosing its content from the percentage
 * passed in. The batch number is used as the notification id, so repeated calls for the same batch
 * replace one notification instead of adding new ones.
 */
package com.ixdevio.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ActivitiesActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;

public class UploadNotification {
    public static void createUploadNotification(String title, int percentage, int batchNumber) {
        NotificationManager mNotifyMgr = (NotificationManager)
                BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(BaseApplication.getContext())
                        .setContentTitle(title);
        // Exactly 100 marks completion. The progress bar is removed, the notification dismisses
        // itself when tapped, and the tap opens ActivitiesActivity for the logged-in user's uuid.
        if(percentage == 100) {
            Intent intent = new Intent(BaseApplication.getContext(), ActivitiesActivity.class);
            intent.putExtra("parse_type", ActivityAdapter.ParsingFor.Logged);
            intent.putExtra("uuid", PassportUser.getLoggedInUserUuid());

            PendingIntent pIntent = PendingIntent.getActivity(BaseApplication.getContext(), 0, intent, 0);


            mBuilder.setContentText("Upload complete")
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setProgress(0, 0, false);
        }
        else if(percentage < 0) {
            // A negative percentage signals failure; it shows a warning icon and no progress bar.
            mBuilder.setTicker("Upload Error")
                    .setContentText("Error - Try again")
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false);

        }
        else {
            // Any other value, for example 40, draws a determinate bar filled to 40 out of 100;
            // values above 100 also land here.
            mBuilder.setTicker("Upload Started")
                    .setContentText("Upload in progress...")
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setProgress(100, percentage, false);
        }
        // Builds the notification and issues it.
        mNotifyMgr.notify(batchNumber, mBuilder.build());
    }
}
