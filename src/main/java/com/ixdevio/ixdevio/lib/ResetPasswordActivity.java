/*
 * Lets a user request a password reset for the address shown in the username field, which the
 * launching intent may prefill. Tapping the reset button runs resetPassword. It refuses an empty
 * field with an alert; otherwise it locks the button, shows the spinner and posts the address to
 * the server's reset endpoint through the shared Volley queue. Either listener then unlocks the UI
 * and shows a dialog. After a response, its OK button returns RESULT_OK with the username to the
 * caller; after a network error, it just finishes. The activity is registered on the shared bus
 * only between onResume and onPause.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity to reset the user's password
 */

public class ResetPasswordActivity extends ActivityBasedIxdevioActivity {

    /**
     * Disabled while a request is in flight so a second tap cannot send a duplicate request;
     * toggleProcessing keeps it in step with the spinner.
     */
    private Button resetPasswordButton;
    private ProgressBar spinner;
    private TextView nameTV;

    /**
     * Intent extra key used both to prefill the username on launch and to return it in the result
     * built by done.
     */
    public static final String USERNAME_EXTRA = "username_extra";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate so they are already set when the base
        // onCreate runs; setTheme must also come before the content view is inflated to take
        // effect.
        checkLoggedIn = false;
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setShouldHavePullout(false);
        setContentView(R.layout.reset_password_activity);
        getHeaderBar().setVisibility(View.GONE);
        hideDivider();
        nameTV = (TextView) findViewById(R.id.usernameText);
        // Without extras the field keeps the layout's text; with extras but no USERNAME_EXTRA,
        // getStringExtra returns null and setText shows empty text.
        if (getIntent().getExtras() != null) {
            final String username = getIntent().getStringExtra(USERNAME_EXTRA);
            nameTV.setText(username);
        }

        View cancelLinkView = findViewById(R.id.cancel);
        cancelLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here sets no result, so a caller waiting for one gets RESULT_CANCELED.
                finish();
            }
        });
        ViewTouchFader.fadeViewOnTouch(cancelLinkView, 0.25f);

        resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        spinner = (ProgressBar) findViewById(R.id.fs_spinner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause are paired, so bus events reach this
        // activity only while it is in the foreground.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    /*********************************************************************************************
     * Click Handlers
     ********************************************************************************************/
    public void handleResetPasswordClick(final View view) {
        // Public with a single View parameter, the form Android needs for a handler named in a
        // layout's onClick attribute; nothing in this class calls it directly.
        resetPassword();
    }

    /*********************************************************************************************
     * Helper methods
     ********************************************************************************************/
    private void done() {
        // Called only from the OK button of the response dialog, so the caller gets RESULT_OK even
        // when the server answered with errors, along with the tag and the username as currently
        // shown.
        final Intent intent = new Intent();
        intent.putExtra("ComingFrom", "ResetPasswordActivity");
        intent.putExtra(USERNAME_EXTRA, nameTV.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     *  Shows or hides the spinner and disables or enables the reset password button.
     * @param processing whether a reset request is in progress
     */
    private void toggleProcessing (boolean processing){
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so showing it does
        // not shift the other views.
        spinner.setVisibility(processing ? View.VISIBLE : View.INVISIBLE);
        resetPasswordButton.setEnabled(!processing);
    }

    /**
     * Sends a password reset request for the entered email and reports the result
     */
    private void resetPassword() {
        // length() counts characters, so a field holding only spaces passes this check and is
        // sent.
        if (nameTV.length() == 0) {
            AlertDialogFragment adf = AlertDialogFragment.newInstance(R.string.reset_password_no_email_prompt, R.string.reset_password_alert_title);
            adf.show(getFragmentManager(), "unused");
        } else {
            toggleProcessing(true);
            // Hiding the keyboard needs a window token taken from a focused view; with no focused
            // view the step is skipped.
            final View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Setup the post body
            JSONObject postBody = new JSONObject();
            try {
                // The exception is only printed, so the request would still be sent with whatever
                // keys were added before it.
                postBody.put("email", nameTV.getText().toString());
                postBody.put("app_id", "YOUR_APP_ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Create and send the request
            ApiWrapperFactory.RequestBuilder b = ApiWrapperFactory.getBuilder_url(PassportServer.getPrivateIdServerString() + "/api/v1/reset")
                    .setMethod(Request.Method.POST)
                    .setJsonPostBody(postBody)
                    .setResponceListner(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Cancelled while the request ran: there is no window left to alert.
                            if (isFinishing()) {
                                return;
                            }
                            toggleProcessing(false);
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
                            myAlertDialog.setTitle(R.string.reset_password_alert_title);
                            myAlertDialog.setPositiveButton(R.string.ok_text,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            done();
                                        }
                                    });
                            // Any response containing an errors key, whatever its content, counts
                            // as a failure; the title and message set here replace the generic
                            // title set above.
                            if (response.has("errors")) {
                                myAlertDialog.setTitle(R.string.reset_password_failed_title);
                                myAlertDialog.setMessage(R.string.reset_password_failed_network_body);
                            } else {
                                myAlertDialog.setMessage(R.string.reset_password_success_body);
                            }
                            myAlertDialog.show();
                        }
                    })
                    .setErrorListner(new Response.ErrorListener () {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // As in the response listener, no dialog is built once the activity is
                            // finishing.
                            if (isFinishing()) {
                                return;
                            }
                            toggleProcessing(false);
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
                            myAlertDialog.setTitle(R.string.reset_password_alert_title);
                            myAlertDialog.setPositiveButton(R.string.ok_text,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // After a network error the OK button finishes without
                                            // a result, unlike the response path, which goes
                                            // through done.
                                            finish();
                                        }
                                    });
                            myAlertDialog.setMessage(R.string.reset_password_failed_no_email);
                            myAlertDialog.show();
                        }
                    });
            Request request = b.build();
            // Timeout of 10000 ms, zero retries and a backoff multiplier of 1, so the request is
            // tried once and the error listener runs if no response arrives within ten seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            // Adding the request to the queue starts it asynchronously; resetPassword returns at
            // once and the listeners finish the flow later.
            VolleyBall.getInstance().getQueue()
                    .add(request);
        }
    }
}
