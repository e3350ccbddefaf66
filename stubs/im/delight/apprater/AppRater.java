/*
 * A replacement of AppRater (im.delight.apprater.AppRater) written for this project, with only
 * the members the code calls.
 */
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rate-this-app prompt. Each show() counts a launch (and remembers the first one) in shared
 * preferences; once there were at least launchesBeforePrompt launches and daysBeforePrompt days
 * passed since the first, it shows a dialog: "rate" opens the target URI (the app's store page)
 * and never asks again, "later" starts the counting again, "never" never asks again.
 */
public class AppRater {

    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

    private final Context context;
    private int daysBeforePrompt = 3;
    private int launchesBeforePrompt = 7;
    /** %1$s is replaced with the package name. */
    private String targetUri = "market://details?id=%1$s";
    private String title = "Rate this app";
    private String explanation = "If you enjoy using this app, please take a moment to rate it. Thanks for your support!";
    private String buttonNow = "Rate now";
    private String buttonLater = "Later";
    private String buttonNever = "No, thanks";

    public AppRater(Context context) {
        this.context = context;
    }

    public void setDaysBeforePrompt(int days) {
        daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        launchesBeforePrompt = launches;
    }

    public void setPhrases(String title, String explanation, String buttonNow, String buttonLater,
                           String buttonNever) {
        this.title = title;
        this.explanation = explanation;
        this.buttonNow = buttonNow;
        this.buttonLater = buttonLater;
        this.buttonNever = buttonNever;
    }

    /** The page opened by "rate"; %1$s in it is replaced with the package name. */
    public void setTargetUri(String uri) {
        targetUri = uri;
    }

    /** Counts this launch and shows the prompt when it is due; returns the dialog or null. */
    public AlertDialog show() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return null;
        }

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        if (launchCount < launchesBeforePrompt
                || now < firstLaunch + daysBeforePrompt * 24L * 60 * 60 * 1000) {
            return null;
        }
        return showDialog(prefs);
    }

    private AlertDialog showDialog(final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(explanation);
        builder.setPositiveButton(buttonNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(targetUri, context.getPackageName())));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(buttonLater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit()
                        .putLong(KEY_LAUNCH_COUNT, 0)
                        .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                        .apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(buttonNever, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                dialog.dismiss();
            }
        });
        return builder.show();
    }
}
