/*
 * Item-list dialog offering play, play next and add to queue for a long-pressed song. The host
 * activity is the listener, cast in onAttach, and supplies the title; a tapped row index is mapped
 * to one listener call.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AudioAlbumDialogFragment extends DialogFragment {

    public interface AudioAlbumDialogListener {
        String getLongSelectedSongTitle();
        void onPlayClick();
        void onAddToQueueClick();
        void onPlayNextClick();
    }

    /**
     * Set in onAttach, which runs before onCreateDialog, so it is non-null when the title is read.
     */
    AudioAlbumDialogListener mListener;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( mListener.getLongSelectedSongTitle() )
                .setItems( R.array.choose_song_action, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        action( which );
                    }
                });

        return builder.create();
    }

    private void action( int which ) {
        // Indexes 0, 1 and 2 map to play, play next and add to queue, and must follow the order of
        // R.array.choose_song_action; any other index does nothing.
        switch( which ) {
            case 0:
                mListener.onPlayClick();
                break;
            case 1:
                mListener.onPlayNextClick();
                break;
            case 2:
                mListener.onAddToQueueClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // Rethrows with a message naming the interface the host activity lacks.
        try {
            mListener = (AudioAlbumDialogListener)activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement AudioAlbumDialogListener" );
        }
    }


}
