/*
 * Plays an audio node through the shared music player service and shows its progress. Becoming
 * visible binds to the service; once connected, the view fills its widgets, requests the parent
 * node, and registers for player broadcasts. The parent's arrival enables the play button and may
 * supply the thumbnail. Pressing play either toggles the current track, or clears the queue,
 * queues this track plus the audio siblings after it, and starts from the first. A background
 * ticker refreshes the seek bar and time labels every 100 ms, and hiding the view stops it,
 * unbinds and unregisters.
 */
package solrebex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.audio.PlayableAudioTrack;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.FullScreenNodeViewPagerActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FullScreenNodeViewer_audio extends FullScreenNodeViewerView implements SeekBar.OnSeekBarChangeListener {
	private ImageView thumb = null;
	private Node node;
	private SeekBar seekBar = null;
	private TextView timePlayed = null;
	private TextView timeLeft = null;
	private View playPause = null;
	private View playPauseParentView = null;
	private TextView description = null;
	private TextView buffering = null;
	private MusicPlayerService musicPlayer = null;
	/**
	 * Non-null while a refresh thread runs; startTicker checks it so a second thread is never
	 * started alongside the first.
	 */
	private Ticker ticker = null;
	/**
	 * Bound to the looper of the thread that builds the view; the ticker posts its widget updates
	 * through it.
	 */
	private Handler handler= new Handler();
	private Context context = null;
	private ArrayList<PlayableAudioTrack> tracks = new ArrayList<PlayableAudioTrack>(); // used for loading the multiple tracks
	private ArrayList<Node> unfilteredTrackList;  // used to load multiple tracks
    private Node parentNode = null;
    private ParentNodeListener parentNodeListener = null;

	public FullScreenNodeViewer_audio(Context context) { this(context, null); }

	public FullScreenNodeViewer_audio(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fullscreennode_audio, this, true);

        // Starting the service, not just binding, keeps it alive after this view unbinds, so
        // playback can outlast the view.
        if (!MusicPlayerService.isServiceStarted()) {
        	Intent intent = new Intent(context, MusicPlayerService.class);
        	context.startService(intent);
        }

        setupWidgets();
	}
	
	private void bindToMusicPlayerService() {
		
		// bind to the service
		if (musicPlayer == null) {
			Intent intent = new Intent(context, MusicPlayerService.class);
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void unbindToMusicPlayerService() {
		
		// unbind from the service
		if (musicPlayer != null) {
			context.unbindService(mConnection);
			// Clearing the reference lets the next rOnViewVisible bind again.
			musicPlayer = null;
		}
	}
	
	public void setNode(Node node) {
        this.node = node;
		// Binding starts at once, but the widgets are only filled when the connection callback
		// arrives.
		rOnViewVisible();
	}

    // queue this track and the audio siblings that follow it
    public void filterSiblingNodesAndLoadQueue() {
        // Siblings come from the pager activity, so under any other host nothing is queued.
        if (context instanceof FullScreenNodeViewPagerActivity) {

            unfilteredTrackList = new ArrayList<Node>(((FullScreenNodeViewPagerActivity)getContext()).getSiblings());
            tracks.clear();

            // If the node is not among the siblings, the start stays at 0 and every audio sibling
            // is queued. Example: siblings [photo, audioA (viewed), link, audioB] give position 1
            // and queue [audioA, audioB].
            int currentTrackPosition = 0;
            for (int i = 0; i < unfilteredTrackList.size(); i++) {
                if (unfilteredTrackList.get(i).equals(node)) {
                    currentTrackPosition = i;
                    break;
                }
            }

            for(int i = currentTrackPosition; i < unfilteredTrackList.size(); i++) {
                if(unfilteredTrackList.get(i).getType() == Node.AUDIO_TYPE)
                {
                    tracks.add(convertNodeToTrack(unfilteredTrackList.get(i)));
                }
            }

            loadQueue();
        }
    }

    private void loadQueue() {
        for (int i = 0; i < tracks.size(); i++) {
            // Appends to the player's queue, so callers clear it first, as initializeTrackAndPlay
            // does.
            musicPlayer.addTrack(tracks.get(i));
        }
    }

    private PlayableAudioTrack convertNodeToTrack(Node node) {
        // Built the same way as in viewedTrackIsCurrentTrack, so the queued track and the viewed
        // track compare equal for the same node.
        Node parentNode = NodeStore.getInstance().getWithToken(node.getParentScid());
        return new PlayableAudioTrack(node, parentNode);
    }

	private void setupWidgets() {
		buffering =(TextView) this.findViewById(R.id.buffering);
		thumb = (ImageView) this.findViewById(R.id.albumThumb);
		
		seekBar = (SeekBar) this.findViewById(R.id.musicProgress);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(0);
		// This max is overwritten with the player's duration on every tick.
		seekBar.setMax(1000);
		
		timePlayed = (TextView)this.findViewById(R.id.time_played);
		timeLeft = (TextView)this.findViewById(R.id.time_left);

		description = (TextView)this.findViewById(R.id.description);

		playPause = this.findViewById(R.id.playPauseButton);
        playPauseParentView = this.findViewById(R.id.playPauseParentView);
		playPauseParentView.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// Taps do nothing until the service is bound.
					if (musicPlayer != null) {
						if (musicPlayer.isPlaying()) {
							// Playing this track pauses it; playing another track replaces the
							// queue and starts this one. When paused, this track resumes, or the
							// queue is replaced for another track.
							if (viewedTrackIsCurrentTrack()) {
								musicPlayer.pause();
								playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
							} else {

								initializeTrackAndPlay();
								
								// set buttons to playing
								playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
							}
						} else {

                            if (viewedTrackIsCurrentTrack()) {
                                musicPlayer.play();
                                playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
                            } else {
                                initializeTrackAndPlay();

                                // set buttons to playing
                                playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
                            }
						}
					}
				}
			}
		);

        //disable the play button until we retrieve the parent node
        playPause.setEnabled(false);
	}
	
	private void startTicker() {
		// Only one ticker thread is started at a time.
		if (ticker == null) {
			ticker = new Ticker();
			ticker.start();
		}		
	}

	private void initializeTrackAndPlay() {
        // Cleared first because loadQueue only appends.
        musicPlayer.clearQueue();

        filterSiblingNodesAndLoadQueue();

		// Index 0 is the viewed node whenever it is found among the siblings, since queueing
		// starts at its position.
		musicPlayer.playTrack(0);

		// The buffering label stays visible until a tick sees a position above zero.
		buffering.setVisibility(View.VISIBLE);
		startTicker();
	}
	
	private void updatePlayPause() {
		// if the player service is bound
		if (musicPlayer != null) {
			
			// Re-run on every player broadcast, so the button follows state changes made
			// elsewhere.
			if (!musicPlayer.isPlaying()) {
				playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
			} else {
				
				// if the track playing is the track I'm looking at
				if (viewedTrackIsCurrentTrack()) {
					playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
                    startTicker();
				} else {
					playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
				}
				
			}
		}
	}
	
	private void setDataInWidgets() {
		if (node.getAbsoluteImageUrl() != null && !node.getAbsoluteImageUrl().isEmpty()) {
			Picasso.with(getContext())
            .load(node.getAbsoluteImageUrl())
            .fit()
            .centerCrop()
            .placeholder(R.drawable.leaf_item_music)
            .into(thumb);
		}

        // On success the listener enables play; on failure the button stays disabled.
        parentNodeListener = new ParentNodeListener();
        NodeStore.getInstance().request(
                node.getParentScid(),
                NodeStore.getGetter(node.getParentScid(), 0),
                parentNodeListener);

		if (node.getSummary() != null && !node.getSummary().equals("")) {
            description.setText(node.getSummary());
            description.setBackgroundColor(getResources().getColor(R.color.black));
            // An alpha of 96 out of 255 makes the black backdrop about 38% opaque.
            description.getBackground().setAlpha(96);
        } else {
            description.setVisibility(View.GONE);
        }
		
		// if the player service is bound
		if (musicPlayer != null) {
			
			if (musicPlayer.isPlaying() == false) {
				playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
			} else {
				
				// if the track playing is the track I'm looking at
				if (viewedTrackIsCurrentTrack()) {
					playPause.setBackgroundResource(R.drawable.btn_audio_player_pause_2);
                    startTicker();
				} else {
					playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
				}
			}
		}
	}

	private boolean viewedTrackIsCurrentTrack() {
        // Equality of a freshly built track decides whether "the same track" is playing; the
        // result is false while unbound.
        Node parentNode = NodeStore.getInstance().getWithToken(node.getParentScid());
        PlayableAudioTrack viewedTrack = new PlayableAudioTrack(this.node, parentNode);

		return (musicPlayer != null &&
				musicPlayer.getCurrentTrack() != null &&
				musicPlayer.getCurrentTrack().equals(viewedTrack));
	}

	private void setPositionTrackerWidgets() {
		// Hides the buffering label once playback has advanced, or when another track is the
		// current one.
		if ((musicPlayer.getPosition() > 0) || !viewedTrackIsCurrentTrack()) {
			buffering.setVisibility(View.INVISIBLE);
		}
		
		// The seek bar uses the player's own position units, so onStopTrackingTouch can pass its
		// progress straight to seekTo.
		seekBar.setMax(musicPlayer.getDuration());
		seekBar.setProgress(musicPlayer.getPosition());
		
		// The arithmetic treats the position as seconds and drops whole hours: 3725 gives (3725 %
		// 3600) / 60 = 2 and 3725 % 60 = 5, shown as "2:05".
		Integer minutesPlayed = (musicPlayer.getPosition() % 3600)/60;
		StringBuilder minutesPlayedString = new StringBuilder();
		minutesPlayedString.append(minutesPlayed.toString());
		
		Integer secondsPlayed = musicPlayer.getPosition()%60;
		StringBuilder secondsPlayedString = new StringBuilder();
		secondsPlayedString.append(secondsPlayed.toString());
		
		if (secondsPlayed < 10) {
			secondsPlayedString.insert(0, "0");
		}
		
		timePlayed.setText(minutesPlayedString+":"+secondsPlayedString);
		
		// The remaining time is formatted the same way with a minus sign: duration 200 and
		// position 65 give 135, shown as "-2:15".
		Integer timeRemaining = musicPlayer.getDuration()-musicPlayer.getPosition();
		Integer minutesLeft = (timeRemaining%3600)/60;
		StringBuilder minutesLeftString = new StringBuilder();
		minutesLeftString.append(minutesLeft.toString());
		
		Integer secondsLeft = timeRemaining%60;
		StringBuilder secondsLeftString = new StringBuilder();
		secondsLeftString.append(secondsLeft.toString());
		
		if (secondsLeft < 10) {
			secondsLeftString.insert(0, "0");
		}
		
		timeLeft.setText("-"+minutesLeftString+":"+secondsLeftString);
	}
	
	private void resetPositionTrackerWidgets() {
		seekBar.setMax(0);
		seekBar.setProgress(0);
		timePlayed.setText("0:00");
		timeLeft.setText("-0:00");
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) {

	        // Because we have bound to an explicit
	        // service that is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	        MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
	        musicPlayer = binder.getService();
	        
	        // The widgets are filled only after connecting, because the button state depends on
	        // the player.
	        setDataInWidgets();
	        
	        // Registered on each connect with the application context and removed in
	        // rOnViewNotVisible; the filter matches this action and the four added below.
	        IntentFilter intent = new IntentFilter("come.ixdevio.audio_states");
	        intent.addAction("track_started");
	        intent.addAction("track_paused");
	        intent.addAction("track_QUEUED");
	        intent.addAction("track_done");
	        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(mMessageReceiver, intent);
	    }

	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) {
	        // With the reference cleared, the next rOnViewVisible rebinds.
	        musicPlayer = null;
	    }
	};
		
	// Handler of incoming meesage from listeners
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 // Any player state change refreshes the button and resets the display if another
	    	 // track has taken over.
	    	 updatePlayPause();
             checkViewReappeared();
	     }
	};
	
	private class TickerRunnable implements Runnable {
		/**
		 * Milliseconds between refreshes.
		 */
		private final int TICKER_TIME = 100;
		private final int TIME_DIVISOR = 1000;
		private boolean canceled = false;
		
		public void run() {
			// stopTicker ends the loop after the current sleep, and each posted update checks the
			// flag again, so updates queued before cancellation are dropped.
			while (!canceled) {
				try {
					Thread.sleep(TICKER_TIME);
				} catch (InterruptedException e) {
					// An interrupt ends the thread.
					return;
				} catch (Exception e) {
					return;
				}

				handler.post(new Runnable() {
					public void run() {
						if (!canceled) {
                            checkViewReappeared();
							setPositionTrackerWidgets();
						}
					};
				});
			}
		}
		
		
		public void stopTicker() {

			canceled = true;

		}
	}
	
	/**
	 * Keeps its runnable so stopTicker can set the cancel flag; stopping does not interrupt the
	 * thread.
	 */
	private class Ticker extends Thread {
		TickerRunnable runnable = null;
		
		public Ticker () {
			this(new TickerRunnable());
		}
		
		private Ticker(TickerRunnable runnable) {
			super(runnable, "audio_player_ticker");
			this.runnable = runnable;
		}
		
		public void stopTicker() {
			runnable.stopTicker();
		}
	}
	
	private class ParentNodeListener implements Store.StoreListener<Node>
    {

        @Override
        public void requestSuccess(Node item)
        {
            parentNode = item;

            // The parent's image is used only when the node has none and the parent is not a pod.
            if(node.getAbsoluteImageUrl().isEmpty()
                    && !parentNode.getAbsoluteImageUrl().isEmpty()
                    && parentNode.getType() != Node.POD_TYPE)
            {
                Picasso.with(getContext())
                .load(parentNode.getAbsoluteImageUrl())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.leaf_item_music)
                .into(thumb);

            }

            parentNodeListener = null;
            // Play is enabled only once the parent is known, because the queued and compared
            // tracks include the parent looked up from the store.
            playPause.setEnabled(true);
        }

        @Override
        public void requestFailed(int errorCode)
        {
            // Failure leaves the play button disabled.
            parentNodeListener = null;
        }

    }

	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

	public void onStartTrackingTouch(SeekBar seekBar) { }

	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// Seeking applies only while this very track is playing; otherwise the drag has no effect
		// on playback.
		if ((musicPlayer != null) && (musicPlayer.isPlaying() == true) &&
			 viewedTrackIsCurrentTrack()) {
			musicPlayer.seekTo(seekBar.getProgress());
		}
	}
	
	// check if the audio currently being viewed is the current playing audio, if not do the following:
	// 1. set the buttons
	// 2. reset and hide the counter
	// 3. stop the ticker
	public void checkViewReappeared() {
        // Runs on every tick and every broadcast, so a track switch made elsewhere resets this
        // view promptly.
        if (!viewedTrackIsCurrentTrack()) {
            playPause.setBackgroundResource(R.drawable.btn_audio_player_play_2);
            resetPositionTrackerWidgets();
            if (ticker != null) { ticker.stopTicker(); ticker = null; }
            buffering.setVisibility(View.INVISIBLE);
        }
	}
	
	@Override
	public void rOnViewVisible() {
		bindToMusicPlayerService();
	}

	@Override
	public void rOnViewNotVisible() {
		// Cancelling before unbinding means any pending ticker post sees the flag and skips its
		// calls into the player.
		if(ticker != null) {
			ticker.stopTicker();
			ticker = null;
		}
		resetPositionTrackerWidgets();
		unbindToMusicPlayerService();
        // Pairs with the registration made in onServiceConnected.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
	}

    @Override
    public boolean canGoBack()
    {
        // The audio viewer keeps no internal history, so back handling is left to the host.
        return false;
    }

    @Override
    public void goBack()
    {
    }
	
}
