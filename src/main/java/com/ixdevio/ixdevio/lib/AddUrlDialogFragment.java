/*
 * Dialog that asks for a URL and shows a link or feed prompt depending on isFeed. In onAttach it
 * picks its listener, the target fragment first and then the host activity, and reports OK with
 * the typed text or reports Cancel. setUrl and setIsFeed must run before the dialog is built to
 * affect it, and both values are saved and restored across recreation.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AddUrlDialogFragment extends DialogFragment {
    /**
     * Bound in onCreateDialog and null before it.
     */
    TextView promptText = null;
    EditText editText = null;
    /*
     * The target fragment or the activity hosting this dialog fragment may
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface AddUrlDialogListener {
        public void onDialogPositiveClick( DialogFragment dialog, String url, boolean isFeed );
        public void onDialogNegativeClick( DialogFragment dialog );
    }

    /**
     * Stays null when neither the target fragment nor the activity implements the interface; both
     * buttons then only close the dialog.
     */
    AddUrlDialogListener listener;

    /**
     * Chooses the prompt text and is passed back with the URL on OK.
     */
    private boolean isFeed = false;
    private String url = "";

    public static AddUrlDialogFragment newInstance() {

        AddUrlDialogFragment f = new AddUrlDialogFragment();

        return f;
    }

    public static AddUrlDialogFragment newInstance( Fragment targetFragment ) {
        AddUrlDialogFragment f = newInstance();
        // The target is set mainly so onAttach can pick that fragment as listener.
        f.setTargetFragment( targetFragment, 99999 );

        return f;
    }

    // Override the Fragment.onAttach() method to pick up the AddUrlDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach( activity );
        // Prefer the target fragment as listener, fall back to the host activity
        if( getTargetFragment() instanceof AddUrlDialogListener ) {
            listener = (AddUrlDialogListener) getTargetFragment();
        }
        else if( activity instanceof AddUrlDialogListener ) {
            listener = (AddUrlDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Saved values win over the ones set before showing, so a rotated dialog keeps its mode
        // and URL.
        if( savedInstanceState != null ) {
            isFeed = savedInstanceState.getBoolean( "isFeed", isFeed );
            url = savedInstanceState.getString( "url", url );
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        View transactionLayout = View.inflate( getActivity(), R.layout.layout_add_link_dialog, null );
        promptText = (TextView)transactionLayout.findViewById( R.id.prompt_url );
        editText = (EditText)transactionLayout.findViewById( R.id.enter_url );
        // Only a non-empty URL prefills the field; otherwise the EditText starts as the layout
        // defines it.
        if( ! url.isEmpty()) {
            editText.setText( url );
        }

        if( isFeed ) {
            promptText.setText( R.string.add_feed_prompt );
        } else {
            promptText.setText( R.string.add_link_prompt );
        }

        builder.setView( transactionLayout )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // Send the positive button event back to the listener
                        if( listener != null ) {
                            // Sends what is in the EditText at click time, which may differ from
                            // the url given to setUrl.
                            listener.onDialogPositiveClick( AddUrlDialogFragment.this, editText.getText().toString(), isFeed );
                        }
                    }
                })
                .setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // Send the negative button event back to the listener
                        if( listener != null ) {
                            listener.onDialogNegativeClick( AddUrlDialogFragment.this );
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putBoolean( "isFeed", isFeed );
        outState.putString( "url", url );
    }

    /**
     * Reads the EditText directly, so it works only after onCreateDialog has bound it; earlier it
     * throws NullPointerException.
     */
    public String getUrl() {
        return editText.getText().toString();
    }

    /**
     * Affects only a dialog not yet created; an open dialog's text is not changed.
     */
    public void setUrl( String url ) {
        this.url = url;
    }

    public void setIsFeed( boolean isFeed ) {
        this.isFeed = isFeed;
    }

}
