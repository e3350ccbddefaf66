/*
 * Dialog for a user who is not yet verified. It shows the string passed to newInstance and offers
 * resend and check-again buttons. Resend shows a spinner and queues a Volley GET. Both its success
 * and its error callback send a local broadcast, which mMessageReceiver handles only while the
 * fragment is resumed: it hides the spinner and shows a network error dialog or an email-sent
 * dialog. onActivityResult with request code IS_NOW_VALIDATED tells the listener activity the user
 * is verified and dismisses the dialog.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONObject;

/**
 * Handles a dialog if the user hasn't been validated: allows them to resend verification or recheck.
 *
 */
public class UnverifiedUserDialogFragment extends DialogFragment {

    /**
     * RESEND_EMAIL and RECHECK_VALIDATION are the broadcast actions the receiver dispatches on.
     */
    private static final String RESEND_EMAIL = "resendEmail";
    private static final String RECHECK_VALIDATION = "recheck";
    private static final String INTENT_FILTER  = "UnverifiedUserDialogFragment_intent_filter";
    private static final String NETWORK_ERROR_EXTRA = "networkError";
    private static final String TOP_STRING_RES_ID = "tsrid";

    /**
     * Request code that onActivityResult treats as "user is now verified".
     */
    private static final int IS_NOW_VALIDATED = 1;
    private View progressSpinner;
    private int topStringResId;

    public static UnverifiedUserDialogFragment newInstance(int topStringResId) {
        UnverifiedUserDialogFragment f = new UnverifiedUserDialogFragment();

        Bundle args = new Bundle();
        args.putInt(TOP_STRING_RES_ID, topStringResId);
        f.setArguments(args);

        return f;
    }

    public interface UnverifiedUserDialogListener {

        public void userIsNowVerified();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        this.topStringResId = getArguments().getInt(TOP_STRING_RES_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the builder, not a view group, hosts this view.
        View view =  inflater.inflate(R.layout.fragment_unverified_user, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);
        TextView tv = (TextView) view.findViewById(R.id.body_text1);
        tv.setText(getString(this.topStringResId));

        TextView bodyText2 = (TextView) view.findViewById(R.id.body_text2);

        Button resend = (Button) view.findViewById(R.id.resend_verification);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnverifiedUserDialogFragment.this.resendVerification();
            }
        });

        Button checkAgain = (Button) view.findViewById(R.id.check_again);
        checkAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnverifiedUserDialogFragment.this.checkAgain();
            }
        });

        // Kept in a field so resendVerification can show the spinner and the receiver can hide it
        // again.
        progressSpinner = view.findViewById(R.id.unveirifed_progressbar);

        return builder.create();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is ignored here apart from the call to super.
        if (requestCode ==IS_NOW_VALIDATED){
            // User is now verified.
            if(listener != null) {
                listener.userIsNowVerified();
            }
            this.dismiss();
        }
    }

    /**
     * Set in onAttach only when the host activity implements UnverifiedUserDialogListener.
     */
    private UnverifiedUserDialogListener listener = null;
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if(activity instanceof UnverifiedUserDialogListener) {
            listener = (UnverifiedUserDialogListener) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intent = new IntentFilter(INTENT_FILTER);
        intent.addAction(RESEND_EMAIL);
        intent.addAction(RECHECK_VALIDATION);
        // Uses the application context for both register and unregister, so both calls reach the
        // same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(mMessageReceiver,
                intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Broadcasts sent while paused reach no receiver and are not queued, so in that case the
        // spinner stays visible and no follow-up dialog appears.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
    }




    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast ends the pending request, so the spinner is hidden before
            // dispatching on the action.
            progressSpinner.setVisibility(View.GONE);
            if (RESEND_EMAIL.equals(intent.getAction())) {
                handleResendIntnet(intent);
            } else if (RECHECK_VALIDATION.equals(intent.getAction())) {
                handleRecheckIntnet(intent);
            }

        }

        private void handleResendIntnet(Intent intent) {
            // A missing extra defaults to true and is treated as a network error.
            boolean networkErrorOccured = intent.getBooleanExtra(NETWORK_ERROR_EXTRA, true);
            if(networkErrorOccured) {
                // If there was a network error: we don't care if we've actually verified yet.
                DialogFragment newFragment = new NetworkErrorDialogFragment();
                newFragment.show(UnverifiedUserDialogFragment.this.getFragmentManager(), "networkError");
            } else {
                // There was no network error: go ahead and tell the user we sent the email
                DialogFragment newFragment = new EmailSentDialogFragment();
                newFragment.show(UnverifiedUserDialogFragment.this.getFragmentManager(), "emailSent");
            }
        }

        private void handleRecheckIntnet(Intent intent) {
            // Only failures give feedback here, and a successful recheck shows nothing.
            boolean networkErrorOccured = intent.getBooleanExtra(NETWORK_ERROR_EXTRA, true);
            if(networkErrorOccured) {
                // If there was a network error: we don't care if we've actually verified yet.
                DialogFragment newFragment = new NetworkErrorDialogFragment();
                newFragment.show(UnverifiedUserDialogFragment.this.getFragmentManager(), "networkError");
            }
        }
    };


    private void resendVerification() {
        progressSpinner.setVisibility(View.VISIBLE);
        // The (JSONObject) cast picks one of Volley's overloaded constructors, since a bare null would
        // be ambiguous. The GET is sent with no body.
        JsonObjectRequest resendRequest = new JsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() + "/resend_verification_email", (JSONObject)null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Success needs a "message" key in the reply. For example, {"message":…}
                        // leads to the email-sent dialog, while an empty object {} is reported as
                        // a network error.
                        boolean networkErrorOccured = true;
                        if(response.has("message")) {
                            networkErrorOccured = false;
                        }

                        // The constructor sets the action to INTENT_FILTER and setAction then
                        // replaces it with RESEND_EMAIL. The receiver's filter matches it through
                        // its added RESEND_EMAIL action.
                        Intent intent = new Intent(INTENT_FILTER);
                        intent.setAction(RESEND_EMAIL);
                        intent.putExtra(NETWORK_ERROR_EXTRA, networkErrorOccured);
                        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent intent = new Intent(INTENT_FILTER);
                        intent.setAction(RESEND_EMAIL);
                        // Any Volley failure, such as a timeout or an error status, takes the same
                        // path as a reply without "message".
                        intent.putExtra(NETWORK_ERROR_EXTRA, true);
                        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);

                    }
                });

        // Sent through the shared VolleyBall queue. The callbacks answer only by broadcast and
        // never touch views directly.
        VolleyBall.getInstance().getQueue().add(resendRequest);

    }

    private void checkAgain() {
    }
}
