/*
 * Builds and posts the ongoing music-player notification. displayAudioNotification loads a
 * 150-pixel cover image on an AsyncTask's worker thread through Picasso, then on the UI thread
 * builds the notification with makeAudioNotification and posts it under MUSIC_NOTIFICATION_ID, so
 * each call replaces the previous one. makeAudioNotification fills a custom small layout whose
 * play/pause, next and close buttons send actions to MusicPlayerService, while tapping the body
 * opens AudioPlayerActivity.
 */
package com.ixdevio.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixdevio.android.bitmapfun.util.ImageFetcher;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AudioPlayerActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;

class AudioNotification {

	public static int MUSIC_NOTIFICATION_ID=1;
	
	public static void displayAudioNotification(final PlayableAudioTrack currentTrack, final boolean playerPaused) {
		if(currentTrack !=null) {
			new AsyncTask<Void, Void, Void>() {
				Bitmap bm;
			    @Override
			    protected Void doInBackground(Void... params) {
			    	String url = currentTrack.getImageUrl();
			    	
					// An empty URL skips the download, so bm stays null and the placeholder cover
					// is shown.
					if(!url.isEmpty()) {
						url =ImageUrlBuilder.makeBuilder(PassportServer.addServerIfNeeded(url))
								.setImageSizePixels(150)
								.build(); 								
						// A failed download is ignored and the notification is still posted
						// without a cover.
						try {
				    		bm = Picasso.with(BaseApplication.getContext()).load(url)
				    				.resize(150,150)
				    				.centerCrop()
				    				.get();
						} catch (IOException e) {
						}
					}
			    	return null;

			    }

			    @Override
			    protected void onPostExecute(Void result) {
			        super.onPostExecute(result);
					Notification notification = AudioNotification.makeAudioNotification(currentTrack, playerPaused, bm);
					NotificationManager mNotifyMgr = 
						(NotificationManager)BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting under the same id replaces the existing player notification instead
					// of adding another.
					mNotifyMgr.notify(MUSIC_NOTIFICATION_ID, notification);
			    }
			}.execute();
		}
	}
	
	public static Notification makeAudioNotification(PlayableAudioTrack	track,boolean playerPaused,Bitmap bm) {
		// Fails fast on a null track before any intent or view is built.
		if(track ==null) throw new NullPointerException();
		Intent intent = new Intent(BaseApplication.getContext(), AudioPlayerActivity.class);
		
		PendingIntent pIntent = 
				PendingIntent.getActivity(BaseApplication.getContext(), 0, intent, 0);
		
		Intent intent1 = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
		// The button sends the opposite of the current state: a paused player gets ACTION_PLAY, a
		// playing one ACTION_PAUSE.
		intent1.setAction(playerPaused ?MusicPlayerService.ACTION_PLAY:MusicPlayerService.ACTION_PAUSE);
		
		// All service PendingIntents use request code 0 but differ by action, and PendingIntents
		// are matched by Intent.filterEquals, so each button keeps its own intent.
		PendingIntent pauseIntent = PendingIntent.getService(BaseApplication.getContext(), 0, intent1, 0);
		
    	Intent intent3 = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
		intent3.setAction(MusicPlayerService.ACTION_NEXT);
		PendingIntent nextIntent = PendingIntent.getService(BaseApplication.getContext(), 0, intent3, 0);	
		
    	Intent intent5 = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
   		intent5.setAction(MusicPlayerService.ACTION_KILL_PLAYER);    			
   		PendingIntent killIntent = PendingIntent.getService(BaseApplication.getContext(), 0, intent5, 0);   
	
   		RemoteViews smallContentView = new RemoteViews(BaseApplication.getContext().getPackageName(), R.layout.audio_notification_small);
   		// The placeholder is set first and only replaced when a cover bitmap was loaded.
   		smallContentView.setImageViewResource(R.id.thumb, R.drawable.nocover_small);

   		smallContentView.setOnClickPendingIntent(R.id.playPauseButton, pauseIntent);
   		smallContentView.setOnClickPendingIntent(R.id.close, killIntent);
   		// The icon matches the action wired above: play when paused, pause when playing.
   		int res_id = playerPaused ? R.drawable.btn_notif_play_small:R.drawable.btn_notif_pause;
   		smallContentView.setInt(R.id.playPauseButton, "setBackgroundResource",res_id);
   		smallContentView.setOnClickPendingIntent(R.id.nextButton, nextIntent);
		
		if(track !=null) {
			if(bm !=null)
			 	smallContentView.setImageViewBitmap(R.id.thumb, bm);
		     
			smallContentView.setTextViewText(R.id.track_title, track.getTitle());
			smallContentView.setTextViewText(R.id.track_artist, track.getArtist()); 
		}
   		
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getContext());
	    // Ongoing notification with the small icon and the custom content view.
	    builder
	    .setOngoing(true)
	    .setAutoCancel(false)
	    .setPriority(100)
	    .setSmallIcon(android.R.drawable.ic_media_play)
	    .setContentIntent(pIntent)
	    .setContent(smallContentView);

	    return builder.build();
	}
	
    /**
     * Fetches the bitmap synchronously through a cached ImageFetcher; any exception or null result
     * leaves the current thumbnail unchanged.
     */
    private static void setThumbImage(RemoteViews views, final String url) {    	 

		ImageFetcher iFetch = new ImageFetcher(BaseApplication.getContext(),150);
		iFetch.setUseCache(true);
		Bitmap bm= null;
		
		try {
			bm = iFetch.getBitmap(url);
		} catch (Exception e) {

		}
		if (bm != null)
			views.setImageViewBitmap(R.id.thumb, bm);
    }	
}
