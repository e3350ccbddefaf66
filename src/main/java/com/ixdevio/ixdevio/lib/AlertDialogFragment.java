/*
 * One-button alert whose message and title resource come from arguments. On OK it either finishes
 * the host activity, when dismissesCaller is set, or reports its tag to a host implementing
 * AlertDismmisedHandler, and then dismisses itself. dismissesCaller is kept across recreation
 * through the saved instance state.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.applications.BaseApplication;

public class AlertDialogFragment extends DialogFragment {

    public interface AlertDismmisedHandler {
        public void alertDismissed( String tag );
    }

    private static final String ALERT_MESSAGE_EXTRA = "01";
    private static final String ALERT_TITLE_EXTRA = "02";
    private static final String DISMISSES_CALLER_EXTRA = "03";

    private String message;
    private int titleResId;
    private boolean dismissesCaller = false;

    /**
     * Resolves the message resource through the application context, then delegates to the String
     * overload.
     */
    public static AlertDialogFragment newInstance( int alertString, int titleString ) {

        String message = BaseApplication.getContext().getResources().getString( alertString );
        return AlertDialogFragment.newInstance( message, titleString );
    }

    public static AlertDialogFragment newInstance( String alertString, int titleStringResId ) {
        AlertDialogFragment f = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString( ALERT_MESSAGE_EXTRA, alertString );
        args.putInt( ALERT_TITLE_EXTRA, titleStringResId );
        f.setArguments( args );

        return f;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Both values come from the arguments that newInstance always sets.
        message = getArguments().getString( ALERT_MESSAGE_EXTRA );
        titleResId = getArguments().getInt( ALERT_TITLE_EXTRA );
        // With no saved state, whatever setDismissesCaller set before creation stays in effect.
        if( savedInstanceState != null ) {
            dismissesCaller = savedInstanceState.getBoolean( DISMISSES_CALLER_EXTRA, dismissesCaller );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putBoolean( DISMISSES_CALLER_EXTRA, dismissesCaller );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {

                        // Finishing the activity takes priority, so the handler is not called when
                        // dismissesCaller is set.
                        if( dismissesCaller ) {
                            getActivity().finish();
                        }
                        else if( getActivity() instanceof AlertDismmisedHandler ) {
                            ( (AlertDismmisedHandler)getActivity() ).alertDismissed( getTag() );
                        }
                        AlertDialogFragment.this.dismiss();
                    }
                });

        // Only -1 suppresses the title, so a caller wanting a message-only alert passes -1 as the
        // title id.
        if( titleResId != -1 ) {
            builder.setTitle( titleResId );
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Must be called before the dialog is shown; after that the value survives recreation through
     * onSaveInstanceState.
     */
    public void setDismissesCaller( boolean dismissesCaller ) {
        this.dismissesCaller = dismissesCaller;
    }
}
