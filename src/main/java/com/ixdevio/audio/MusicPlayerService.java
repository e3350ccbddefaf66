/*
 * Runs a bound Android service that owns one AudioPlayer and one TrackListManager queue. Clients
 * control playback and the queue through LocalBinder, and start intents carrying the ACTION_
 * strings go through onStartCommand. Track and app-visibility events arrive as local broadcasts on
 * mMessageReceiver, which is registered in onCreate and unregistered in onDestroy. A finished
 * track advances the queue, and backgrounding loads cover art off the main thread before promoting
 * the service to the foreground with a notification. Audio focus is requested before a track
 * starts and abandoned on teardown, and focus changes pause, stop or resume playback.
 */
package com.ixdevio.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Matched by equals in onStartCommand, so senders of start intents must use these exact
     * strings as the intent action.
     */
    public static String ACTION_PAUSE = "0001";
    public static String ACTION_NEXT = "0002";
    public static String ACTION_PLAY = "0003";
    public static String ACTION_KILL_PLAYER = "0004";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Static so isServiceStarted can be read without a binding; it is set true in onBind and false
     * in tearDownServices, not in onCreate.
     */
    private static boolean serviceStarted = false;
    private AudioPlayer player = new AudioPlayer();
    private TrackListManager tracks = new TrackListManager();
    /**
     * playTrack only asks AudioManager for focus while this is false; tearDownServices resets it
     * after abandoning focus.
     */
    private boolean haveAudioFucus = false;
    private boolean focusEventPaused = false; // if the player is paused lets us know if we paused it
    /**
     * Set true only after startForeground succeeds in the cover-art task, and cleared on
     * foregrounding, so doNotification is a no-op while the app is visible.
     */
    private boolean okToNotify = false; // only notify while the app is in the background
    /**
     * Read again by the cover-art task when it finishes, so a foreground event arriving during the
     * image load prevents a late startForeground.
     */
    private boolean appInBackground = false; // last background state reported by the app

    public static boolean isServiceStarted(){
        return serviceStarted;
    }

    /**
     * Dispatches in-process broadcasts by action; any action not listed here is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("track_started".equals(intent.getAction())) {
                handleTrackStart(intent);
            }
            else if ("track_done".equals(intent.getAction())) {
                handleTrackCompletition(intent);
            }
            else if("track_paused".equals(intent.getAction())){
                // Passes true, the same flag pause() uses, while track_QUEUED below passes false
                // like play().
                doNotification(true);
            }
            else if("track_QUEUED".equals(intent.getAction())){
                // Sent by playNextTrack when the queue runs out without repeat.
                doNotification(false);
            }
            else if("appinbackground".equals(intent.getAction())){
                handleBackgrounding();
            }
            else if("appbackfrombackground".equals(intent.getAction())){
              handleForegrounding();
            }
        }

        private void handleTrackStart(Intent intent){
            doNotification(false);
        }

        private void handleTrackCompletition(Intent intent){
            // Completion immediately advances; at the end of a non-repeating queue this resets to
            // index 0 and broadcasts track_QUEUED instead of playing.
            playNextTrack();
        }

        // The flag is set before scheduling the load so onPostExecute sees the latest state; with
        // no current track nothing is scheduled and the service stays in the background.
        private void handleBackgrounding() {
            appInBackground = true;
            if(tracks.getCurrentTrack() != null){
                new AsyncTask<Void, Void, Void>() {
                    Bitmap bm;
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs on a worker thread and reads the current track again, so a track
                        // change between scheduling and running picks up the newer track's art.
                        String url = tracks.getCurrentTrack().getImageUrl();
                        if( !url.isEmpty() ){
                            // The same 150 px is sent to the image URL builder and to Picasso's
                            // resize and centerCrop, so the server image and the decoded bitmap
                            // are both 150 × 150.
                            int pixelWitdh = 150;
                            url = ImageUrlBuilder.makeBuilder(PassportServer.addServerIfNeeded(url))
                                    .setImageSizePixels(pixelWitdh).build();
                            try {
                                // Picasso's get() blocks, which is why this runs in
                                // doInBackground; on IOException bm stays null and is passed to
                                // the notification as null.
                                bm = Picasso.with(BaseApplication.getContext())
                                        .load(url).resize(pixelWitdh, pixelWitdh).centerCrop()
                                        .get();
                            } catch (IOException e) {
                                // nothing
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // If the app came back to the foreground while the image was loading, the
                        // service is not promoted and okToNotify stays false.
                        if (!appInBackground) {
                            return;
                        }
                        startForeground(AudioNotification.MUSIC_NOTIFICATION_ID,
                                AudioNotification.makeAudioNotification(tracks.getCurrentTrack(), player.isPaused(), bm));
                        okToNotify = true;
                    }
                }.execute();
            }
        }

        private void handleForegrounding() {
            // Passing true removes the notification; clearing both flags stops later
            // doNotification updates and makes any pending art task return early.
            stopForeground(true);
            okToNotify = false;
            appInBackground = false;
        }
    };

    @Override
    public void onCreate () {
        super.onCreate();

        // register receivers
        IntentFilter filter = new IntentFilter("come.ixdevio.audio_states");
        filter.addAction("track_started");
        filter.addAction("track_done");
        filter.addAction("track_paused");
        filter.addAction("track_QUEUED");
        filter.addAction("appinbackground");
        filter.addAction("appbackfrombackground");
        // Registered through LocalBroadcastManager on the application context, so only broadcasts
        // sent inside this process arrive; onDestroy must unregister the same receiver.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_PLAY.equals(action)) {
            play();
        } else if( ACTION_NEXT.equals(action)) {
            playNextTrack();
        } else if (ACTION_KILL_PLAYER.equals(action)) {
            tearDownServices();
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so the queue and position are not restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // serviceStarted flips on binding rather than on startService, so isServiceStarted reports
        // whether a client has bound since the last teardown.
        serviceStarted = true;
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task fully stops playback, drops the notification and stops the
        // service.
        tearDownServices();
    }

    public void clearQueue(){
        tracks.clearTracks();
    }

    public void clearQueueBelowPlaying(){
        tracks.clearTracksBelowPlaying();
    }

    public void addTrack(PlayableAudioTrack track){
        tracks.addTrack(track);
    }

    public void addTrackAfterCurrent(PlayableAudioTrack track){
        tracks.addTrackAfterCurrent(track);
    }

    /**
     * The index is not range-checked; for example, index 7 in a 3-track queue makes
     * getCurrentTrack null, so the private playTrack only stops current playback.
     */
    public void playTrack(int index) {
        tracks.setCurrentTrack(index);
        playTrack(tracks.getCurrentTrack());
    }

    /**
     * Example: a 3-track queue at index 2 with repeat off makes next() move to 3 and return null,
     * so the cursor resets to 0, track_QUEUED is broadcast and nothing new is played.
     */
    public void playNextTrack() {
        PlayableAudioTrack next = tracks.next();
        if (next == null) {
            // end of playlist so get back to the first track
            tracks.resetTrackPosition();
            Intent intent = new Intent("come.ixdevio.audio_states");
            intent.setAction("track_QUEUED");
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
        }else{
            playTrack(next);
        }
    }

    /**
     * Focus is abandoned and playback stopped before the notification is removed and stopSelf is
     * called.
     */
    private void tearDownServices(){
        AudioManager audioManager = (AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        haveAudioFucus = false;
        player.stop();
        stopForeground(true);
        serviceStarted = false;
        // clean up
        stopSelf();
    }

    public void playPreviousTrack() {
        // At index 0 the current track is rewound instead of moving, since previous() would clamp
        // to 0 and restart the same track.
        if( tracks.getCurrentTrackIndex() == 0 ){
            player.backToBeginning();
        } else {
            PlayableAudioTrack next = tracks.previous();
            if (next != null) {
                playTrack(next);
            }
        }
    }

    public int size(){
        return tracks.size();
    }

    public PlayableAudioTrack getCurrentTrack(){
        return tracks.getCurrentTrack();
    }

    public PlayableAudioTrack getTrack(int index){
        return tracks.getTrack(index);
    }

    public int getCurrentTrackIndex(){
        return tracks.getCurrentTrackIndex();
    }

    public boolean isPlaying(){
        return player.isPlaying();
    }

    public int getDuration(){
        return player.getDuration();
    }

    public int getPosition(){
        return player.getPosition();
    }

    public void forward15(){
        player.forward15();
    }

    public void back15(){
        player.back15();
    }

    public void seekTo(int position){
        player.seekTo(position);
    }

    public boolean hasTrack(){
        return tracks.getCurrentTrack() != null;
    }

    /**
     * If focus is denied this returns before stop(), so whatever is playing keeps playing.
     * Otherwise the old stream is always stopped before a new URL starts, and a null track just
     * stops.
     */
    private void playTrack (PlayableAudioTrack track) {
        if (!haveAudioFucus) {
            // Request audio focus for playback
            AudioManager am = (AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // TODO notify the user?
                return;
            }
        }
        stop();
        if (track != null) {
            // Constructed only for a non-null track; when the track has no audio URL, playUrl
            // receives an empty string.
            audioSourcePicker urlPicker = new audioSourcePicker(track);
            String url = urlPicker.getUrl();
            player.playUrl(url);
        }
    }

    public void pause () {
        doNotification(true);
        player.pause();
    }

    public void play () {
        // Resumes a paused player; otherwise restarts the current index from the start through
        // playTrack, which also requests focus if needed.
        if (player.isPaused()){
            player.play();
        } else {
            playTrack(tracks.getCurrentTrackIndex());
        }
        doNotification(false);
    }

    public void stop(){
        player.stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only when this service paused for a transient focus loss, so a pause
                // made by the user is not undone when focus returns.
                if( focusEventPaused ){
                    play();
                }
                focusEventPaused = false;
                break;
            // Permanent loss stops without setting focusEventPaused, so a later focus gain does
            // not restart playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is handled the same as a transient loss: full pause rather than lowered
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time: pause and remember that we did
                if(player.isPlaying()){
                    pause();
                    focusEventPaused = true;
                }
                break;
        }
    }

    /**
     * Does nothing until the backgrounding task has set okToNotify; the playPause flag is passed
     * through unchanged.
     */
    private void doNotification(boolean playPause) {
        if(okToNotify) {
            PlayableAudioTrack current = tracks.getCurrentTrack();
            AudioNotification.displayAudioNotification(current, playPause);
        }
    }

    /**
     * Hands back the service object itself, so it serves only clients in the same process.
     */
    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            // Return this instance so clients can call public methods
            return MusicPlayerService.this;
        }
    }

    /**
     * Wraps a track to choose its playback URL; getUrl falls back to an empty string when the
     * track gives no audio URL.
     */
    private static class audioSourcePicker{
        PlayableAudioTrack track;

        public audioSourcePicker(PlayableAudioTrack track){
            this.track = track;
        }

        public String getUrl(){
            if( track.getAudioUrl() != null && track.getAudioUrl() != "" ){
                return track.getAudioUrl();
            }
            return "";
        }


        /**
         * Wi-Fi counts as fast, and so does mobile data except EDGE and GPRS; no network, a
         * disconnected network or any other transport type counts as slow.
         */
        private boolean fastEnough() {
            boolean isFastEnough;
            final Context context = BaseApplication.getContext();
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isFastEnough = false;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    isFastEnough = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    switch (tm.getNetworkType()) {
                        // slow mobile networks
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            isFastEnough = false;
                            break;
                        default:
                            isFastEnough = true;
                            break;
                    }
                }
            }else{
                isFastEnough = false;
            }
            return isFastEnough;
        }
    }
}
