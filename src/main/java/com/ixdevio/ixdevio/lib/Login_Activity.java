/*
 * Username and password sign-in screen. doLogin shows a "spinning" progress dialog and runs
 * LogInTask with a loginer from PassportServer; the result returns over the VolleyBall bus to
 * handleLoginResultOE, which re-enables the login button, drops the dialog and, when
 * SignInResultHandler accepts the result, finishes with RESULT_OK. Login can start from the login
 * button or from Enter in the password field. Forgot password opens ResetPasswordActivity with the
 * typed name and may get a username back.
 */
package com.ixdevio.ixdevio.lib;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

public class Login_Activity extends ActivityBasedIxdevioActivity {

    // request codes
    static final int RESET_PASSWORD_REQUEST = 1;

    private TextView nameTV;
    private TextView passwordTV;
    private Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkLoggedIn = false;// we are the login/signup activity.
        // Theme is set before super.onCreate and setContentView so the window picks it up.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setShouldHavePullout(false);

        setContentView(R.layout.login_activity);
        getHeaderBar().setVisibility(View.GONE);
        hideDivider();

        nameTV = (TextView) findViewById(R.id.usernameText);
        passwordTV = (TextView) findViewById(R.id.passwordText);
        passwordTV.setTypeface(Typeface.DEFAULT);
        passwordTV.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on key down even with an empty password, but login starts only
                // when the password has text.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (passwordTV.getText().toString().length() > 0) {
                        doLogin();
                        // loginButton is assigned further down in onCreate; this line runs only on
                        // a key press, after that assignment.
                        loginButton.setEnabled(false);
                    }
                    return true;
                }
                return false;
            }
        });

        View forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseApplication.getContext(), ResetPasswordActivity.class);
                intent.putExtra("username_extra", nameTV.getText().toString());
                startActivityForResult(intent, RESET_PASSWORD_REQUEST);
            }
        });
        ViewTouchFader.fadeViewOnTouch(forgotPassword, 0.25f);


        loginButton = (Button) findViewById(R.id.loginButton);

        // Registered from create until destroy, so a result posted while paused is still handled.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result carrying extras can refill the username, and only when username_extra
        // is present.
        if (RESULT_OK == resultCode && data.getExtras() != null) {
            String username = data.getStringExtra("username_extra");
            if (username != null) {
                nameTV.setText(username);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VolleyBall.getInstance().getBus().unregister(this);
    }



    /**
     * Handle the result of logging in a user.
     *
     * @param event the login result
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {

        // Undoes the disable done by the button click or the Enter key, whatever the login
        // outcome.
        loginButton.setEnabled(true);

        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if (df != null) {
            // State loss is allowed because, with the bus registered until destroy, this can run
            // after the activity state is saved.
            df.dismissAllowingStateLoss();
        }

        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());
        if (handler.handleResult(this)) {
            done();
        }
    }

    /**
     * Public and View-typed, so it can be bound as a layout onClick; it disables the clicked view
     * before starting the login.
     */
    public void handleLoginClick(View view) {
        view.setEnabled(false);// disable
        doLogin();
    }

    private void doLogin() {

        String name = nameTV.getText().toString();
        String password = passwordTV.getText().toString();

        ProgressDialogFragment pd = ProgressDialogFragment.newInstance("Signing in", -1);
        pd.show(getFragmentManager(), "spinning");

        PassportServer ps = new PassportServer(BaseApplication.getContext());
        // LogInTask runs login() in the background and posts its result on the bus for
        // handleLoginResultOE.
        new LogInTask().execute(ps.getSevererLoginer(name, password));
    }

    /**
     * RESULT_OK with the ComingFrom extra is what LoginMethodActivity forwards as its own result
     * for request 1.
     */
    private void done() {
        Intent intent = new Intent();
        intent.putExtra("ComingFrom", "Login_Activity");
        setResult(RESULT_OK, intent);
        finish();
    }
}
