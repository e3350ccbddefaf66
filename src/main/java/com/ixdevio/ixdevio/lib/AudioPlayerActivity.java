/*
 * Runs a full-screen audio player that controls a separately running music service through a local
 * binding. onCreate builds the widgets, starts the service if needed and binds to it. Once the
 * connection hands back the service, setDataInWidgets fills the screen from the current track and
 * sends up to three asynchronous node store requests, whose listeners fill the pod header, the
 * fallback artwork and the header bar buttons. Playback events arrive as local broadcasts,
 * registered from onResume to onPause. A background Ticker thread posts position updates to the
 * main thread through the shared Handler about four times a second, and the flipper choice of
 * artwork or queue survives recreation through the saved instance bundle.
 */
package com.ixdevio.ixdevio.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.adapters.DataSupplier;
import com.ixdevio.adapters.DataSupplierBasedAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.audio.PlayableAudioTrack;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.AnimationFactory;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.view_creators.AudioQueueViewCreator;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

public class AudioPlayerActivity extends ActivityBasedIxdevioActivity implements DataSupplier,
        AudioQueueViewCreator.DataMapper, SeekBar.OnSeekBarChangeListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * True when flipper child 0 (the artwork) is showing and false for child 1 (the queue).
     * onCreate restores it before setupWidgets reads it to pick the starting child.
     */
    boolean albumShowing = true;

    /**
     * Set only by the service connection callback and cleared on unbind or disconnect, which is
     * why most click handlers return early when it is null.
     */
    private MusicPlayerService musicPlayer = null;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it from
     * the ticker thread run where views may be changed.
     */
    private Handler handler = new Handler();

    private TextView podName;
    private TextView trackNameArtistName;
    private TextView description;
    private TextView clearQueue;
    private ImageView podThumb;
    private ImageView thumb;
    private View playPauseView;
    private View playPause;
    private View nextButton;
    private View previousButton;
    private SeekBar musicProgress;
    private ListView queueList;
    private ViewFlipper viewFlipper;
    private Button back;
    private Button switchButton;
    private ViewGroup rootLayout;
    private ViewGroup rootLayout2;
    private ViewGroup rootLayout3;
    private View audioPlayerTopBar;
    private TextView timePlayed;
    private TextView timeLeft;
    private TextView buffering;

    /**
     * Each pending store callback is held in a field, and each listener clears its own field when
     * its request succeeds or fails.
     */
    private NodeStoreListener listener = null;
    private CommentCountUpdater commentListener = null;
    private Node pod;
    private Node parentNode = null;
    private ParentNodeListener parentNodeListener = null;

    private View headerMenu;
    private View shareButton;
    private View commentButton;
    private View likeButton;

    /**
     * At most one ticker is meant to run: code that creates one checks for null first, and code
     * that stops one sets the field back to null.
     */
    private Ticker ticker = null;

    /**
     * Returns a runnable meant to be posted after layout, so getHitRect gives real bounds. It
     * widens the delegate's hit area up to the top of the parent, down to the header bar height
     * plus the switch padding, and outward by the padding on each side. The left edge is clamped
     * at 0: with a hit rect left of 10 and a padding of 16, the left becomes 0 rather than -6. A
     * parent holds one TouchDelegate, so running this replaces any earlier one.
     */
    private Runnable getTouchDelegateAction(final View parent, final View delegate) {
        return new Runnable() {
            public void run() {
                Rect touchRect = new Rect();
                delegate.getHitRect(touchRect);
                touchRect.top = 0; //extend the touch area up to the top of the parent
                touchRect.bottom = (int) getResources()
                        .getDimension(R.dimen.headerbar_height) + (int) getResources()
                        .getDimension(R.dimen.switch_button_padding);
                touchRect.left = Math.max(0, touchRect.left - (int) getResources()
                        .getDimension(R.dimen.switch_button_padding));
                touchRect.right = touchRect.right + (int) getResources()
                        .getDimension(R.dimen.switch_button_padding);
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);
                parent.setTouchDelegate(touchDelegate);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Child 0 is the artwork view and child 1 is the queue, matching the choice made at the
        // end of setupWidgets.
        if (viewFlipper.getDisplayedChild() == 0)
            albumShowing = true;
        else
            albumShowing = false;
        // Read back in onCreate under the same key.
        savedInstanceState.putBoolean("albumShowing", albumShowing);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no playback broadcasts update the widgets
        // while the activity is paused.
        LocalBroadcastManager.getInstance(BaseApplication.getContext())
                .unregisterReceiver(mMessageReceiver);
    }

    /**
     * on creating the activity start the music player service if not already started.  Set the view
     * for the window and connect to the musicPlayerService
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        headerBarType = HeaderBarView.HeaderBarTypes.POD; // This just chooses a layout
        super.onCreate(savedInstanceState);
        // This must run before setupWidgets, which reads albumShowing to choose the visible
        // flipper child and the matching visibility of the queue and clear label.
        if (savedInstanceState != null) {
            albumShowing = savedInstanceState.getBoolean("albumShowing");
        }
        setContentView(R.layout.audio_player_activity);
        setupWidgets();

        // A started service keeps running after clients unbind, so playback can continue when
        // onStop unbinds this activity.
        if (!MusicPlayerService.isServiceStarted()) {
            //the service is not started, so start it
            Intent intent = new Intent(this, MusicPlayerService.class);
            startService(intent);
        }
        // The widgets hold no track data until the connection callback delivers the service and
        // calls setDataInWidgets.
        bindToMusicPlayerService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter matches the action passed to the constructor plus four more. The receiver
        // branches only on track_done and track_started, but it refreshes the widgets for every
        // matched action.
        IntentFilter filter = new IntentFilter("come.ixdevio.audio_states");
        filter.addAction("track_started");
        filter.addAction("track_paused");
        filter.addAction("track_QUEUED");
        filter.addAction("track_done");

        LocalBroadcastManager.getInstance(BaseApplication.getContext())
                .registerReceiver(mMessageReceiver, filter);

        // A ticker starts here only if none is running and the service has been started. onStop
        // stops it, so each resume after a stop can begin a fresh ticker.
        if (ticker == null) {
            if (MusicPlayerService.isServiceStarted()) {
                ticker = new Ticker();
                ticker.start();
            }
        }

        // Returns the pod thumbnail to full opacity whenever the screen comes back.
        if (podThumb != null) {
            podThumb.setAlpha(1.0f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the service is no longer started there is nothing to control, so the screen closes
        // instead of binding.
        if (MusicPlayerService.isServiceStarted()) {
            //the service is started, so bind to it
            bindToMusicPlayerService();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindToMusicPlayerService also skips the unbind call when no service reference is held.
        if (MusicPlayerService.isServiceStarted()) {
            //the service is started, so unbind from it
            unbindToMusicPlayerService();
        }
        // Stopping only sets the cancel flag, so the thread exits after its current sleep. Setting
        // the field to null lets onResume or the next track_started create a new ticker.
        if (ticker != null) {
            ticker.stopTicker();
            ticker = null;
        }
    }

    /**
     * setup all the button and other listeners.
     */
    private void setupWidgets() {
        //set the text view
        thumb = (ImageView) findViewById(R.id.albumThumb);
        podThumb = (ImageView) findViewById(R.id.pod_thumb);
        podName = (TextView) findViewById(R.id.pod_name);
        trackNameArtistName = (TextView) findViewById(R.id.track_name_artist_name);
        description = (TextView) findViewById(R.id.description);
        clearQueue = (TextView) findViewById(R.id.clear_queue);
        // When the current index equals size - 1, no track follows the playing one. With 5 queued
        // tracks and index 4, the user sees the queue-empty toast. Otherwise the service is asked
        // to clear the entries below the playing track.
        clearQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer == null) return;
                if (musicPlayer.getCurrentTrackIndex() == musicPlayer.size() - 1) {
                    Toast.makeText(getBaseContext(), R.string.queue_is_empty, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    musicPlayer.clearQueueBelowPlaying();
                }

            }
        });

        playPause = findViewById(R.id.playPauseButton);
        playPauseView = findViewById(R.id.playPauseParentView);

        // Toggles playback according to the service's own state rather than the icon, then sets
        // the icon to the opposite action: play while paused, pause while playing.
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer == null) return;
                if (musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                    playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
                } else {
                    musicPlayer.play();
                    playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
                }

            }
        });

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer == null) return;
                musicPlayer.playNextTrack();
                // The buffering label shows at once; the ticker hides it again once the service
                // reports a position above zero.
                buffering.setVisibility(View.VISIBLE);
            }
        });

        previousButton = findViewById(R.id.prevButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer == null) return;
                musicPlayer.playPreviousTrack();
            }
        });

        musicProgress = (SeekBar) findViewById(R.id.musicProgress);
        musicProgress.setOnSeekBarChangeListener(this);

        queueList = (ListView) findViewById(R.id.audio_player_queue_list);
        // The adapter gets its row count and titles from this activity, acting as DataSupplier and
        // DataMapper, which in turn reads them from the service queue.
        AudioQueueViewCreator.Builder builder = AudioQueueViewCreator
                .makeBuilder(this, R.layout.row_audio_queue_item);
        queueList.setAdapter(new DataSupplierBasedAdapter(this, builder.build()));
        queueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The clicked row position is passed straight to the service as the queue index.
                musicPlayer.playTrack(position);
            }
        });

        viewFlipper = (ViewFlipper) findViewById(R.id.audio_player_view_switcher);
        rootLayout = (ViewGroup) findViewById(R.id.mediaController);
        // With clipping off, children of the controller can draw beyond its bounds.
        rootLayout.setClipChildren(false);
        final ViewAnimator viewAnimator = (ViewAnimator) findViewById(
                R.id.audio_player_view_switcher);

        switchButton = (Button) findViewById(R.id.switch_view);
        audioPlayerTopBar = findViewById(R.id.audio_player_top_bar);
        // Posting defers the touch area setup until the top bar has been laid out, when hit rects
        // are known.
        audioPlayerTopBar.post(getTouchDelegateAction(audioPlayerTopBar, switchButton));

        // Flips between artwork and queue and toggles the clear queue label. Because setupWidgets
        // sets both to match, the label stays visible only on the queue side.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator,
                        AnimationFactory.FlipDirection.LEFT_RIGHT);
                if (clearQueue.getVisibility() == View.VISIBLE) {
                    clearQueue.setVisibility(View.GONE);
                } else {
                    clearQueue.setVisibility(View.VISIBLE);
                }
            }
        });

        // A long press gives a 50 ms vibration and a hint toast anchored at the top right, offset
        // 25 by 110 pixels; it returns true so no click follows.
        switchButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v =
                        (Vibrator) BaseApplication.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);

                Toast toast;
                toast = Toast.makeText(BaseApplication.getContext(),
                        R.string.button_hint_queue_thumb_switch, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 25, 110);
                toast.show();

                return true;
            }
        });

        back = (Button) findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the inherited exit handling before the activity closes.
                handleUserExit();
                finish();
            }
        });

        back.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v =
                        (Vibrator) BaseApplication.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);

                Toast toast;
                toast = Toast.makeText(BaseApplication.getContext(),
                        R.string.button_hint_back, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.LEFT, 25, 110);
                toast.show();

                return true;
            }
        });

        timePlayed = (TextView) findViewById(R.id.time_played);
        timeLeft = (TextView) findViewById(R.id.time_left);
        buffering = (TextView) findViewById(R.id.buffering);

        // Applies the restored or default choice: artwork visible with the queue and clear label
        // hidden, or the reverse with flipper child 1.
        if (albumShowing) {
            queueList.setVisibility(View.GONE);
            thumb.setVisibility(View.VISIBLE);
            clearQueue.setVisibility(View.GONE);
            viewFlipper.setDisplayedChild(0);
        } else {
            queueList.setVisibility(View.VISIBLE);
            thumb.setVisibility(View.GONE);
            clearQueue.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(1);
        }

    }

    public void setAvControllerGraphic(ImageView imageView, int position) {

    }

    /**
     * call this to set the widget data.  Generally after an album has started playing.  This will
     * set the name and the thumbnail
     */
    private void setDataInWidgets() {
        // Without a bound service there is no current track, so nothing is updated.
        if (musicPlayer != null) {
            //update our pointer to the track
            PlayableAudioTrack curTrack = musicPlayer.getCurrentTrack();
            // Requests the track's pod node by its scid. NodeStoreListener then fills the pod
            // name, creator name and pod thumbnail.
            listener = new NodeStoreListener();
            NodeStore.getInstance()
                    .request(curTrack.getPodScid(), NodeStore.getGetter(curTrack.getPodScid(), 1),
                            listener);

            // The track's own artwork is used when it has one. Only when its image URL is empty is
            // the parent node fetched, so ParentNodeListener can pick parent artwork or the
            // default image.
            if (!curTrack.getImageUrl().isEmpty()) {
                Picasso.with(this).load(curTrack.getImageUrl())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.leaf_item_music)
                        .into(thumb);
            } else {
                parentNodeListener = new ParentNodeListener();
                NodeStore.getInstance().request(curTrack.getParentScid(),
                        NodeStore.getGetter(curTrack.getParentScid(), 1), parentNodeListener);
            }

            setTitle(curTrack.getTitle());
            if (curTrack.getDescription() != null && !curTrack.getDescription().isEmpty()) {
                description.setText(curTrack.getDescription());
                // A black background at alpha 96 of 255, about 38 percent opaque, is set only when
                // a description exists; an empty or null description hides the view.
                description.setBackgroundColor(getResources().getColor(R.color.black));
                description.getBackground().setAlpha(96);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Covers the case where playback is already running when the service connects but no
            // ticker exists yet.
            if (musicPlayer.isPlaying() && ticker == null) {
                ticker = new Ticker();
                ticker.start();
            }
            if (!musicPlayer.isPlaying()) {
                playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
            } else {
                playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);

            }

            // Marks the playing track's row as checked in the queue list, using the service's
            // current index.
            queueList.setItemChecked(musicPlayer.getCurrentTrackIndex(), true);

            // A third request, for the track node itself, supplies the header bar buttons and the
            // comment count through CommentCountUpdater.
            commentListener = new CommentCountUpdater();
            NodeStore.getInstance().request(curTrack.getTrackScid(),
                    NodeStore.getGetter(curTrack.getTrackScid(), 1), commentListener);

        }
    }

    /**
     * Called from NodeStoreListener after pod has been set; it reads pod without a null check.
     */
    private void setPodDataInWidgets() {
        podName.setText(pod.getTitle());
        trackNameArtistName.setText(pod.getCreatedByUserDisplayName());
        if (pod.getAbsoluteImageUrl() != null
                && !pod.getAbsoluteImageUrl().isEmpty()) {
            Picasso.with(this).load(pod.getAbsoluteImageUrl())
                    .placeholder(R.drawable.vault_icon)
                    .resizeDimen(R.dimen.pod_audio_thumbnail_size,
                            R.dimen.pod_audio_thumbnail_size)
                    .centerCrop()
                    .into(podThumb);
        }

        ViewTouchFader.fadeViewOnTouch(podName, 0.5f);
        // Tapping the pod name opens the pod in the node launcher as a one-item list starting at
        // index 0; the thumbnail below does the same.
        podName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NodeLauncherActivity.ActivityLauncher launcher =
                        NodeLauncherActivity.getLauncher();
                int podIndexInPodScids = 0;

                launcher.addScid(pod.getScid());
                launcher.setStartingIndex(podIndexInPodScids);
                launcher.launch(getActivity());
            }
        });

        ViewTouchFader.fadeViewOnTouch(podThumb, 0.5f);
        podThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NodeLauncherActivity.ActivityLauncher launcher =
                        NodeLauncherActivity.getLauncher();
                int podIndexInPodScids = 0;

                launcher.addScid(pod.getScid());
                launcher.setStartingIndex(podIndexInPodScids);
                launcher.launch(getActivity());
            }
        });
    }

    /**
     * bind to the currently running MusicPlayerService.  The service should already be running by
     * the time binding occurs.
     */
    private void bindToMusicPlayerService() {
        Intent intent = new Intent(this, MusicPlayerService.class);
        // The service connection result arrives later, asynchronously, in mConnection;
        // BIND_AUTO_CREATE would also create the service if it were not running.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * if we are connected to the service, then disconnect
     */
    private void unbindToMusicPlayerService() {
        // The guard means unbindService is called only while a service reference is held. Clearing
        // the field makes the click handlers and getCount treat the player as gone.
        if (musicPlayer != null) {
            unbindService(mConnection);
            musicPlayer = null;
        }
    }

    /* for the views in the queue list */
    @Override
    public CharSequence getTitleTextForItem(int index) {
        // Row titles come from the service queue by index. The adapter asks only for rows below
        // getCount, which is 0 while unbound.
        return musicPlayer.getTrack(index).getTitle();
    }

    @Override
    public CharSequence getSubtitleTextForItem(int index) {
        return "";
    }

    /*
     * these our for the data supplier, we are managing the queue ourselves
     */
    @Override
    public CharSequence getCurrentTrackUuid() {
        return "";
    }

    @Override
    public CharSequence getTrackUuid(int index) {
        return "";
    }

    @Override
    public int getPlayingTrackIndex() {
        // Reads the playing index straight from the service.
        return musicPlayer.getCurrentTrackIndex();
    }

    /**
     * for the list, but we are not managing our own queue directly. safe guard against a null
     * music player
     */
    @Override
    public int getCount() {
        // Returning 0 while unbound keeps the list empty, so no title lookup reaches a null
        // service.
        return musicPlayer == null ? 0 : musicPlayer.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    /**
     * BroadcastReceiver that waits for events to be sent from the music player.
     * this is very useful to activate events that need to happen based on events.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On track_done the ticker stops, the bar and time labels reset to zero, and the
            // buffering label shows until the next track advances. On track_started a ticker is
            // created only if none is running.
            if ("track_done".equals(action)) {
                if (ticker != null) {
                    ticker.stopTicker();
                }
                ticker = null;
                resetPositionTrackerWidgets();
                buffering.setVisibility(View.VISIBLE);
            } else if ("track_started".equals(action)) {
                if (ticker == null) {
                    ticker = new Ticker();
                    ticker.start();
                }
            }
            // Every matched broadcast, including paused and queued, re-reads the current track and
            // sends the three node requests again.
            setDataInWidgets();
        }
    };

    /**
     * update the tracker graphics.  set both the max and the progress related widgets
     */
    private void setPositionTrackerWidgets() {

        // Max and progress use the service's duration and position directly, in the same units the
        // text below formats as seconds.
        musicProgress.setMax(musicPlayer.getDuration());
        musicProgress.setProgress(musicPlayer.getPosition());

        // Update the time elapsed
        int positionSeconds = musicPlayer.getPosition();
        // Hours and minutes come from integer division. For 3725 s, hours = 1, minutes = 3725 %
        // 3600 / 60 = 2, seconds = 5, shown as "1:02:05". Minutes get a leading zero only once an
        // hour is present.
        Integer hoursPlayed = positionSeconds / 3600;
        Integer minutesPlayed = positionSeconds % 3600 / 60;
        StringBuilder minutesPlayedString = new StringBuilder();
        minutesPlayedString.append(minutesPlayed.toString());
        if (hoursPlayed > 0) {
            if (minutesPlayed < 10) {
                minutesPlayedString.insert(0, "0");
            }
            minutesPlayedString.insert(0, hoursPlayed + ":");
        }
        Integer secondsPlayed = positionSeconds % 60;
        StringBuilder secondsPlayedString = new StringBuilder();
        secondsPlayedString.append(secondsPlayed.toString());
        // Seconds are zero-padded, so 65 s shows as "1:05"; minutes are padded only after an hour.
        if (secondsPlayed < 10) {
            secondsPlayedString.insert(0, "0");
        }
        timePlayed.setText(
                minutesPlayedString + ":" + secondsPlayedString);

        // Update the time remaining.
        Integer timeRemaining = musicPlayer.getDuration() - musicPlayer.getPosition();
        Integer hoursLeft = timeRemaining / 3600;
        Integer minutesLeft = timeRemaining % 3600 / 60;
        StringBuilder minutesLeftString = new StringBuilder();
        minutesLeftString.append(minutesLeft.toString());
        if (hoursLeft > 0) {
            if (minutesLeft < 10) {
                minutesLeftString.insert(0, "0");
            }
            minutesLeftString.insert(0, hoursLeft + ":");
        }
        Integer secondsLeft = timeRemaining % 60;
        StringBuilder secondsLeftString = new StringBuilder();
        secondsLeftString.append(secondsLeft.toString());
        if (secondsLeft < 10) {
            secondsLeftString.insert(0, "0");
        }
        timeLeft.setText(
                "-" + minutesLeftString + ":" + secondsLeftString);
    }

    private void resetPositionTrackerWidgets() {

        // Zeroes the bar and both labels between tracks; the next ticker run after playback
        // resumes fills them again.
        musicProgress.setMax(0);
        musicProgress.setProgress(0);

        // Update the time elapsed
        timePlayed.setText("0" + ":" + "00");

        // Update the time remaining.
        timeLeft.setText("-" + "0" + ":" + "00");
    }

    /**
     * Loops on the ticker thread, sleeping 250 ms and then posting a widget update to the main
     * thread. The canceled flag is checked both by the loop and inside each posted runnable, so an
     * update already queued when the ticker stops does nothing.
     */
    private class TickerRunnable implements Runnable {
        private final int TICKER_TIME = 250;  // 250ms between updates
        private final int TIME_DIVISOR = 1000;

        private boolean canceled = false;

        public void stopTicker() {
            canceled = true;
        }

        @Override
        public void run() {
            // Any exception from sleep, interruption included, breaks the loop and ends the
            // thread.
            while (canceled != true) {
                try {
                    Thread.sleep(TICKER_TIME);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    break;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each update refreshes the bar and both time labels, then shows the
                        // buffering label while the position is still 0 and hides it otherwise.
                        if (!canceled) {
                            setPositionTrackerWidgets();
                            //hide the buffering label once playback has advanced
                            if (musicPlayer.getPosition() > 0) {
                                buffering.setVisibility(View.INVISIBLE);
                            } else {
                                buffering.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    static int count = 0;

    /**
     * A named thread that keeps a reference to its TickerRunnable so stopTicker can reach the
     * cancel flag. The public constructor builds a fresh runnable for each ticker.
     */
    private class Ticker extends Thread {
        TickerRunnable runnable = null;

        public Ticker() {
            this(new TickerRunnable());
        }

        private Ticker(TickerRunnable runnable) {
            super(runnable, "audio_player_ticker");
            this.runnable = runnable;
            count = 0;
        }

        public void stopTicker() {
            this.runnable.stopTicker();
        }
    }


    /**
     * the object to create music player service.  This gets bound to this activity and is used to
     * communicate with the MusicPlayerService.  Important note, the passed work runs only on the
     * UI thread, so it should do minimum work.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link android.os.IBinder} of the communication channel to the
         * Service.
         *
         * @param className The concrete component name of the service that has
         *                  been connected.
         * @param service   The IBinder of the Service's communication channel,
         *                  which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MusicPlayerService, cast the IBinder and get MusicPlayerService instance
            MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder. With the reference set, setDataInWidgets can fill the screen.
            musicPlayer = binder.getService();
            setDataInWidgets();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the click handlers and getCount treat the player as
            // unbound until the next connection.
            musicPlayer = null;
        }
    };

    // SEEK LISTENERS

    /**
     * Notification that the progress level has changed. Clients can use the fromUser parameter
     * to distinguish user-initiated changes from those that occurred programmatically.
     *
     * @param seekBar  The SeekBar whose progress has changed
     * @param progress The current progress level. This will be in the range 0..max where max
     *                 was set by {@link android.widget.ProgressBar#setMax(int)}. (The default
     *                 value for max is 100.)
     * @param fromUser True if the progress change was initiated by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //NOTHING
    }

    /**
     * Notification that the user has started a touch gesture. Clients may want to use this
     * to disable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //NOTHING
    }

    /**
     * Notification that the user has finished a touch gesture. Clients may want to use this
     * to re-enable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A seek is sent only while playing. After a drag while paused, a running ticker sets the
        // bar back to the service's position on its next update.
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Only the share item is acted on, but every item click is reported as handled by
        // returning true.
        if (itemId == R.id.node_action_share) {
            NodeSharer sharer = new NodeSharer(
                    musicPlayer.getCurrentTrack().getTrackScid(), this);
        }
        return true;
    }

    /**
     * Receives the pod node requested in setDataInWidgets. Success stores it in pod and fills the
     * pod widgets; either outcome clears the listener field.
     */
    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            pod = item;
            setPodDataInWidgets();
            listener = null;
        }

        @Override
        public void requestFailed(int status) {
            listener = null;
        }
    }

    /**
     * Builds the header bar's right side from the track node: an edit button if the node can be
     * edited, otherwise an info button, then share, comment with the node's comment count, and
     * like. A new request runs on every track refresh, so each success rebuilds the buttons.
     */
    class CommentCountUpdater implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(final Node item) {
            if (item.isCanEdit()) {
                headerMenu = HeaderBarView.makeEditButton(AudioPlayerActivity.this, R.string.edit);
            } else {
                headerMenu = HeaderBarView.makeInfoButton(AudioPlayerActivity.this);
            }
            ViewTouchFader.fadeViewOnTouch(headerMenu, 0.5f);
            headerMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMixPanel.newEvent("View Node Settings")
                            .setLocation("audio player headerbar")
                            .addNodeToProps(item)
                            .queue(AudioPlayerActivity.this);

                    // The same edit flag that chose the button picks the screen: the edit screen
                    // for editable nodes, the info screen for the rest.
                    if (item.isCanEdit()) {
                        EditNodeActivity.getLauncherForEdit(item.getScid())
                                .launch(AudioPlayerActivity.this);
                    } else {
                        NodeInfoActivity.getLauncher()
                                .setPodScid(item.getScid())
                                .launch(getActivity());
                    }
                }
            });

            shareButton = HeaderBarView.makeImageButton(AudioPlayerActivity.this,
                    R.drawable.header_new_share);
            ViewTouchFader.fadeViewOnTouch(shareButton, 0.5f);
            // Converts 8 dp to pixels for the current display density. At a density factor of 2,
            // the share button gets 16 px of right padding.
            int extraSpacing = 8;
            int extraSpacingInPixels = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    extraSpacing, getResources().getDisplayMetrics());
            shareButton.setPadding(0, 0, extraSpacingInPixels, 0);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NodeSharer sharer = new NodeSharer(
                            musicPlayer.getCurrentTrack().getTrackScid(), getActivity());
                }
            });
            HeaderBarView.setOnLongClickListener(shareButton, R.string.share,
                    AudioPlayerActivity.this);
            getHeaderBar().addViewToRight(shareButton);

            commentButton = HeaderBarView.makeCustomViewButton(AudioPlayerActivity.this,
                    R.layout.view_comment_button_hb_new,
                    R.string.button_hint_post_comment, true);
            ViewTouchFader.fadeViewOnTouch(commentButton, 0.5f);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyMixPanel.newEvent("Comment Clicked")
                            .setLocation("audio player headerbar")
                            .addProp("scid", musicPlayer.getCurrentTrack().getTrackScid())
                            .queue(getActivity());

                    CommentActivity.getLauncher(musicPlayer.getCurrentTrack().getTrackScid())
                            .launch(AudioPlayerActivity.this);
                }
            });
            ((TextView) commentButton.findViewById(R.id.comment_count_text))
                    .setText(Integer.valueOf(item.getCommentCount()).toString());

            //remove the old button, if it exists
            if (likeButton != null) {
                // Removes the previous like button, if one was added earlier, before a new one is
                // made for this node.
                getHeaderBar().removeViewFromRight(likeButton);
            }
            likeButton = HeaderBarView.makeCustomLikeButton(AudioPlayerActivity.this,
                    R.layout.view_like_button_hb_new,
                    R.string.button_hint_like, true, item);

            // After clearing, the four buttons are added in the order menu, share, comment, like.
            getHeaderBar().clearRightViews();
            getHeaderBar().addViewToRight(headerMenu);
            getHeaderBar().addViewToRight(shareButton);
            getHeaderBar().addViewToRight(commentButton);
            getHeaderBar().addViewToRight(likeButton);
            commentListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            commentListener = null;
        }
    }

    /**
     * Supplies artwork when the track has none of its own. The parent's image is used only if the
     * parent has a non-empty image URL and is not a pod node; otherwise the default music drawable
     * is shown.
     */
    private class ParentNodeListener implements Store.StoreListener<Node> {
        /**
         * Node object downloaded successfully
         *
         * @param item
         */
        @Override
        public void requestSuccess(Node item) {
            parentNode = item;
            if (parentNode.getAbsoluteImageUrl() != null
                    && !parentNode.getAbsoluteImageUrl().isEmpty() && parentNode.getType() != Node.POD_TYPE) {
                //the track has no image of its own, so show the parent's image
                Picasso.with(thumb.getContext()).load(parentNode.getAbsoluteImageUrl())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.leaf_item_music)
                        .into(thumb); //thumb is the default ImageView for actual artwork
            } else {
                //fall back to the default music artwork
                thumb.setImageResource(R.drawable.leaf_item_music);
            }
            // Clearing the field on success and on failure marks the request as finished.
            parentNodeListener = null;
        }

        /**
         * the request failed
         *
         * @param status
         */
        @Override
        public void requestFailed(int status) {
            parentNodeListener = null;
        }
    }
}
