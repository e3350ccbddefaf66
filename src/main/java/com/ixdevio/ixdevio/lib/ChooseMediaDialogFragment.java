/*
 * Item-list dialog whose choice array and title resources come from arguments, passing the tapped
 * row index to a host activity that implements ChooseMediaDialogListener.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.mediagetters.ChooseMediaDialogListener;

public class ChooseMediaDialogFragment extends DialogFragment {

    private static final String CHOICE_ARRAY_EXTRA = "01";
    private static final String TITLE_EXTRA = "02";
    ChooseMediaDialogListener mListener;

    private int choiceArrayResId;
    private int titleResId;

    /**
     * Both ids are stored in arguments so the dialog rebuilds the same list after recreation.
     */
    public static ChooseMediaDialogFragment newInstance( int choiceArrayResId, int titleResId ) {
        ChooseMediaDialogFragment f = new ChooseMediaDialogFragment();
        Bundle args = new Bundle();
        args.putInt( CHOICE_ARRAY_EXTRA, choiceArrayResId );
        args.putInt( TITLE_EXTRA, titleResId );
        f.setArguments( args );

        return f;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Read in onCreate, which runs before onCreateDialog uses them; requires the arguments
        // from newInstance.
        choiceArrayResId = getArguments().getInt( CHOICE_ARRAY_EXTRA );
        titleResId = getArguments().getInt( TITLE_EXTRA );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( getActivity() )
                .setTitle( titleResId )
                .setItems( choiceArrayResId, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // The index is passed unchanged, so its meaning depends on the array the
                        // caller supplied.
                        mListener.onChooseMediaDialogClick( which );
                    }
                });
        return myAlertDialog.create();
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        // The host activity must implement ChooseMediaDialogListener, or attaching fails with
        // ClassCastException.
        try {
            mListener = (ChooseMediaDialogListener)activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString()
                    + " must implement ChooseImagePickerTypeDialogFragmentListener" );
        }
    }
}
