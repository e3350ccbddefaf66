package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

/**
 * Lets the user point the app at another server (from the login screen's settings label). The URL
 * is kept in the default preferences under "com.solrarex.server", which the application reads at
 * start-up, and is applied to PassportServer at once. An empty field goes back to the packaged
 * default.
 */
public class SettingsActivity extends Activity {

    static final String SERVER_PREF = "com.solrarex.server";

    private EditText serverField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText("Server");
        layout.addView(label);

        serverField = new EditText(this);
        serverField.setSingleLine();
        serverField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Only the first creation fills the field; afterwards the EditText restores its own text.
        if (savedInstanceState == null) {
            serverField.setText(PassportServer.getServerString());
        }
        layout.addView(serverField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button saveButton = new Button(this);
        saveButton.setText("Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(saveButton);

        setContentView(layout);
    }

    private void save() {
        String server = serverField.getText().toString().trim();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (server.isEmpty()) {
            editor.remove(SERVER_PREF);
        } else {
            editor.putString(SERVER_PREF, server);
        }
        editor.commit();

        // Read back through the application, which falls back to the packaged default.
        PassportServer.setServerString(BaseApplication.getContext().getServerString());
        finish();
    }
}
