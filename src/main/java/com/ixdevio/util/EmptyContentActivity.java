/*
 * Shows a screen with a single message given as a string resource id. Callers build an
 * ActivityLauncher with that id, and launch puts it into the intent extra that onCreate reads back
 * into the TextView.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

public class EmptyContentActivity extends ActivityBasedIxdevioActivity {

    private static final String MESSAGE_ID_EXTRA = "mi_extra";

    public static ActivityLauncher getLauncher(int stringId){
        return new ActivityLauncher(stringId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Started without any extras, for example other than through launch, the activity fails at
        // once.
        if (extras == null) {
            throw new IllegalArgumentException("no extras");
        }

        final int StringID = extras.getInt(MESSAGE_ID_EXTRA);

        setTitle("Empty");
        setContentView(R.layout.activity_empty_content);

        TextView tv = (TextView)findViewById(R.id.empty_act_empty_text_sting);
        // StringID is a resource id, so this setText overload loads the string from resources.
        tv.setText(StringID);
    }

    public static class ActivityLauncher{
        private final int stringId;

        private ActivityLauncher(){
            this(5);
        }

        public ActivityLauncher(int stringId){
            this.stringId = stringId;
        }

        public void launch(Activity launchingActivty){
            // Builds the intent with the application context but starts it from the given
            // activity.
            Intent intent = new Intent(BaseApplication.getContext(), EmptyContentActivity.class);
            intent.putExtra(MESSAGE_ID_EXTRA, stringId);

            launchingActivty.startActivity(intent);
        }
    }
}
