/*
 * Plays one audio URL at a time with a MediaPlayer, keeping its own copy of the player's state so
 * each call runs only in states where MediaPlayer allows it. playUrl creates a new player and
 * starts asynchronous preparation; onPrepared then starts playback by itself. Start, pause and
 * completion are sent as local broadcasts whose action is the event string. Positions, durations
 * and seek targets are exposed in whole seconds and converted to and from MediaPlayer's
 * milliseconds through TIME_DIVISOR.
 */
package com.ixdevio.audio;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.applications.BaseApplication;

import java.io.IOException;

public class AudioPlayer implements
											MediaPlayer.OnPreparedListener,
											MediaPlayer.OnCompletionListener {

	public static final String INTENT_FILTER = "come.ixdevio.audio_states";
	public static final String TRACK_QUEUED = "track_QUEUED";
	public static final String TRACK_STARTED = "track_started";
	public static final String TRACK_PAUSED = "track_paused";
	public static final String TRACK_COMPLETED = "track_done";
	public static final String APP_GOING_BACKGROUND = "appinbackground";
	public static final String APP_COMING_FROM_BACKGROUND = "appbackfrombackground";
	
	private final int TIME_DIVISOR=1000;
	
    private enum MP_STATE {Idle,Initialized,Preparing,Prepared,Started,Paused,PlaybackCompleted,Stopped};
	private MediaPlayer mediaPlayer=null;
	private MP_STATE state = MP_STATE.Idle;
	
	boolean isPlaying(){
		// Preparing counts as playing because onPrepared starts playback without another call.
		return (state == MP_STATE.Preparing || state == MP_STATE.Started);
	}
	
	boolean isPaused(){
		return (state == MP_STATE.Paused);
	}
	
	/**
	 * Returns whole seconds, e.g. 185400 ms gives 185; in Idle, Initialized or Preparing the
	 * duration is unknown and 0 is returned.
	 */
	int getDuration() {
		int ret=0;
		if(state == MP_STATE.Prepared || state ==MP_STATE.Started
	    	|| state == MP_STATE.Paused || state ==MP_STATE.Stopped 
	    	|| state ==MP_STATE.PlaybackCompleted) {
			ret = (mediaPlayer.getDuration()/TIME_DIVISOR);
		}     	
		
		
		return ret;
	}
	
	int getPosition() {
		int ret=0;
		if(state == MP_STATE.Prepared || state ==MP_STATE.Started
				 || state == MP_STATE.Paused || state ==MP_STATE.Stopped 
				 || state ==MP_STATE.PlaybackCompleted) {
			ret = (mediaPlayer.getCurrentPosition()/TIME_DIVISOR);
		}
		return ret;
	}
	
	void forward15() {
		if(state == MP_STATE.Started) {
			// Jumps are clamped to the end, e.g. at 170000 ms of 180000 the seek goes to 180000.
			if(mediaPlayer.getCurrentPosition() + 15000 <=mediaPlayer.getDuration()) {
				mediaPlayer.seekTo( mediaPlayer.getCurrentPosition() + 15000 );
			} else {
				mediaPlayer.seekTo( mediaPlayer.getDuration());
			}
		} 
	}
	
	void back15() {
		if(state == MP_STATE.Started) {
			// Jumps back are clamped to the start, e.g. at 9000 ms the seek goes to 0.
			if(mediaPlayer.getCurrentPosition() - 15000 >0) {
				mediaPlayer.seekTo( mediaPlayer.getCurrentPosition() - 15000);
			} else {
				mediaPlayer.seekTo( 0);
			}
		}		
	}
	
	void seekTo(int time) {
		if(state == MP_STATE.Started) {
			// The argument is in seconds, e.g. 42 seeks to 42000 ms; it is ignored unless playing.
			mediaPlayer.seekTo( time * TIME_DIVISOR );
		}
	}
	
	void backToBeginning() {
		
		mediaPlayer.seekTo(0);
	}
	
	void playUrl(String url) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		
		
		state = MP_STATE.Idle;
		try {
			// If setDataSource throws, state stays Idle and no prepare starts.
			mediaPlayer.setDataSource(url);
			state = MP_STATE.Initialized;
			// prepareAsync returns at once; the state moves to Prepared only when onPrepared
			// fires.
			mediaPlayer.prepareAsync();
			state = MP_STATE.Preparing;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	void pause() {
		// Pausing an already paused player is allowed and broadcasts TRACK_PAUSED again.
		if(state == MP_STATE.Started || state == MP_STATE.Paused) {
			mediaPlayer.pause();
			state = MP_STATE.Paused;
			sendMessage(TRACK_PAUSED);
		}
	}
	
	void play() {
		if(state == MP_STATE.Paused || state ==MP_STATE.Prepared
		 || state ==MP_STATE.PlaybackCompleted) {
			mediaPlayer.start();
			state = MP_STATE.Started;
			sendMessage(TRACK_STARTED);	
		}
	}
	
	void stop() {
		if(mediaPlayer !=null) {
		 // A player whose data source failed never left Idle, and stop is not valid there.
		 if(state != MP_STATE.Idle && state != MP_STATE.Initialized) {
		  mediaPlayer.stop();
		 }
		 // After release the reference is dropped and the state reset to Idle, so the state-gated
		 // methods do nothing until playUrl runs again.
		 mediaPlayer.release();
		 mediaPlayer =null;
		 state =MP_STATE.Idle;
		}
	}
	
	
    private void sendMessage(String string) {
    	Intent intent = new Intent(INTENT_FILTER);
        // The constructor's INTENT_FILTER action is replaced here, so receivers match on the
        // specific event string such as TRACK_STARTED.
        intent.setAction(string);
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion leaves the player reusable: play() is allowed from PlaybackCompleted.
		state = MP_STATE.PlaybackCompleted;
		sendMessage(TRACK_COMPLETED);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = MP_STATE.Prepared;
		// Playback begins as soon as preparation ends, with TRACK_STARTED broadcast by play().
		play();	
	}
}
