/*
 * Login entry screen with sign-in and sign-up buttons that opens Login_Activity straight away on
 * first creation. When either child returns RESULT_OK, its data is passed on as this screen's own
 * RESULT_OK result and the screen finishes, so the caller sees a single login result. While
 * resumed it listens on the VolleyBall bus for login results and may show a server settings link.
 * setContentView triggers onContentChanged, which wires the two buttons.
 */
package com.ixdevio.ixdevio.lib;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

public class LoginMethodActivity extends ActivityBasedIxdevioActivity {

    static final int REQUEST_CODE_SIGN_UP = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields and the theme are set before super.onCreate so they already hold when the
        // base onCreate runs.
        checkLoggedIn = false;// we are the login/signup activity.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        setShouldHavePullout(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_method_activity);

        getHeaderBar().setVisibility(View.GONE);
        hideDivider();

        // Opens the sign-in screen once; backing out of it leaves this screen with its sign-up button.
        if (savedInstanceState == null) {
            handleSignIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register for volley requests.
        VolleyBall.getInstance().getBus().register(this);

        // If we are supposed to have the widget then we do.
        TextView settings = (TextView) findViewById(R.id.sign_in_settings);
        if (settings != null) {
            // The settings text shows the current server string and opens SettingsActivity only
            // when the application reports a login settings widget; otherwise it is hidden.
            if (!BaseApplication.getContext().hasLoginSettingsWidget()) {
                settings.setVisibility(View.GONE);
            } else {
                settings.setVisibility(View.VISIBLE);
                settings.setText(PassportServer.getServerString());

                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LoginMethodActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    /**
     * Runs once setContentView installs the layout, so both buttons exist when their listeners are
     * attached.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSignUp();
            }
        });

        View signInButton = findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSignIn();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 is sign-in and REQUEST_CODE_SIGN_UP is sign-up; any other code, or a result
        // other than OK, leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // sign in
                case REQUEST_CODE_SIGN_UP: // sign up
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }


    /**
     * Handle the result of logging in a user.
     *
     * @param event the login result
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {

        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if (df != null) {
            df.dismiss();
        }

        // SignInResultHandler decides the outcome; only when handleResult returns true does done
        // close this screen with RESULT_OK.
        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());
        if (handler.handleResult(this)) {
            done();
        }
    }

    private void handleSignUp() {
        Intent intent = new Intent(this, SignUpActivity_ixdevio.class);
        startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
    }

    private void handleSignIn() {
        Intent intent = new Intent(this, Login_Activity.class);
        startActivityForResult(intent, 1);
    }

    private void done() {
        Intent intent = new Intent();
        intent.putExtra("ComingFrom", "Login_Activity");
        setResult(RESULT_OK, intent);
        finish();
    }
}
