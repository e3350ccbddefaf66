/*
 * Builds a left-side sliding menu for an activity, fills it with the logged-in user's profile,
 * community branding, sponsor image and a now-playing music widget, and turns taps into
 * navigation. The constructor requests the user from UserStore, and only when that succeeds does
 * UserStoreListener run setupCommonWidgets, the subclass hook setupYourWidgets and loadData, in
 * that order. Every opening runs loadData again. Taps store a target in the shared menuIntent
 * field and close the menu; the close listener, or loggedIn, starts it and clears it, so one
 * navigation at most is pending.
 */
package com.ixdevio.slidingmenu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.model.Sponsor;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.ActivitiesActivity;
import com.ixdevio.ixdevio.lib.AudioPlayerActivity;
import com.ixdevio.ixdevio.lib.LogOutConfirmationDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.SearchResultsActivity_new;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.ProfileInfoView;
import com.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

/**
 * Implements LogInerHandler so that a completed login can resume the navigation stored in
 * menuIntent.
 */
public class MySlidingMenu extends SlidingMenu implements LogIner.LogInerHandler {

	/**
	 * Activity the menu is attached to; used for view lookups, starting intents and binding the
	 * music service.
	 */
	protected final Activity activity;
	protected final IxdevioActivity ra;

	/**
	 * Compared case-insensitively with the community colour so that a white community keeps the
	 * layout's default background.
	 */
	public final String COLOR_WHITE_HEX = "#FFFFFF";
	/**
	 * Pending navigation target: click handlers set it, and the close listener or loggedIn starts
	 * it and resets it to null; while null, closing the menu navigates nowhere.
	 */
	protected Intent menuIntent = null;
	ToggleButton pmLogout;
	Button pmFeedback;
	Button pmPods;
	Button pmActivity;
	ProfileInfoView pmUserInfo;
	/**
	 * Kept in a field so ParentNodeListener can load the parent node's image into it after its
	 * asynchronous request returns.
	 */
	ImageView thumb = null;
	View communityLayout = null;
    ImageView communityThumb = null;
    TextView communityName = null;
	LinearLayout menuLayout = null;
	private Node parentNode = null;
    /**
     * Each listener stays referenced from its field until its own callback sets the field back to
     * null.
     */
    private ParentNodeListener parentNodeListener = null;
    /**
     * Null until UserStoreListener receives the user; loadData skips the profile header while it
     * is null.
     */
    private User loggedInUser = null;
    private UserStoreListener userListener = null;

	public MySlidingMenu(IxdevioActivity inActivity, int layoutID) {
		super(inActivity.getActivity());
		activity = inActivity.getActivity();
		ra = inActivity;

		// The menu slides in from the left and can only be dragged open from the screen-edge
		// margin, not from anywhere on the content.
		setMode(SlidingMenu.LEFT);
		setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// Attaches the menu so the activity's content view slides, then inflates layoutID as the
		// menu itself.
		attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		setMenu(layoutID);

        // we have to get the User first because what carries branding
        // data is the community the we need to get from the User object.
        userListener = new UserStoreListener();
        // User-dependent widgets are not set up here; they run from
        // UserStoreListener.requestSuccess, so until the store answers the menu shows only the
        // inflated layout.
        UserStore.getInstance().request(
                PassportUser.getLoggedInUserUuid(),
                UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()),
                userListener);

		// customize the SlidingMenu width for landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape uses a fixed menu width, while portrait uses an offset that leaves that
			// much of the content visible beside the open menu.
			int width = (int) activity.getResources().getDimension(R.dimen.pullout_width);
			setBehindWidth(width);
		} else {
			setBehindOffsetRes(R.dimen.pullout_offset);
		}

		setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				// Runs the pending navigation only after the menu has finished closing, and clears
				// it so the next close does not start it again.
				if (menuIntent != null) {
					activity.startActivity(menuIntent);
					menuIntent = null;
				}
			}
		});

		setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Each opening logs an analytics event tagged with the current activity's simple
				// class name, then refreshes the menu contents.
				MyMixPanel.newEvent("Opened side menu").
						setLocation(activity.getClass().getSimpleName()).
						queue(activity);
                loadData();
			}
		});
	}

	/**
	 * Shows the logout confirmation dialog under the tag "logout"; the logout button calls this
	 * just before closing the menu.
	 */
	public void createLogoutDialog() {
		DialogFragment newFragment = new LogOutConfirmationDialogFragment();
		newFragment.show(activity.getFragmentManager(), "logout");
	}

    /**
     * Refreshes state that can change between openings: profile header, the passport view
     * switcher, the logout toggle and the music widget. Runs after the user loads and again on
     * every open.
     */
    private void loadData() {
        if(loggedInUser != null) {
            ProfileInfoView piv = (ProfileInfoView) findViewById(R.id.pm_info);
            piv.setImageUrl(loggedInUser.getPicURL());
            piv.setHeadingText(loggedInUser.getDisplayName());
            piv.setSubTextOneText("@" + loggedInUser.getUserName());
        }

        PassportServer server = new PassportServer(getContext());
        ViewSwitcher vs = (ViewSwitcher) activity.findViewById(R.id.pm_user_passport);
        // Child 0 is shown when logged in and child 1 otherwise; the logout toggle is checked from
        // the same flag.
        vs.setDisplayedChild(server.isLoggedIn() ? 0 : 1);
        pmLogout = (ToggleButton) activity.findViewById(R.id.pm_logout);
        pmLogout.setChecked(server.isLoggedIn());

        final View musicControl = findViewById(R.id.slide_out_menu_music_view);
        ViewTouchFader.fadeViewOnTouch(musicControl, 0.75f);

        // Only a running service is queried; otherwise the widget is made INVISIBLE, which still
        // keeps its layout space.
        if (MusicPlayerService.isServiceStarted()) {

            // One-shot connection: it reads the player state once and unbinds itself at the end of
            // onServiceConnected, so each loadData call creates and releases its own binding.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
                    final MusicPlayerService musicPlayer = binder.getService();

                    ImageView playPause = (ImageView) musicControl.findViewById(R.id.play_pause_button);
                    // The icon shows the action a tap will take: play while paused, pause while
                    // playing.
                    if(!musicPlayer.isPlaying()) {
                        playPause.setImageResource(R.drawable.btn_nav_play);
                    } else {
                        playPause.setImageResource(R.drawable.btn_nav_pause);
                    }
                    // With no current track the widget keeps whatever visibility it had; it is
                    // only ever made visible here.
                    if(musicPlayer.getCurrentTrack() != null) {
                        musicControl.setVisibility(View.VISIBLE);
                        ((TextView) musicControl.findViewById(R.id.mini_audio_song_title)).setText(musicPlayer.getCurrentTrack().
                                getTitle());
                        ((TextView) musicControl.findViewById(R.id.sub_text_one_view)).setText(musicPlayer.getCurrentTrack().
                                getArtist());
                        thumb = (ImageView) musicControl.findViewById(R.id.thumb_view);

                        // A track image URL is loaded directly; an empty one falls back to
                        // requesting the track's parent node, whose image ParentNodeListener loads
                        // into the same thumb.
                        if(!musicPlayer.getCurrentTrack().getImageUrl().isEmpty()) {
                            Picasso.with(getContext())
                                    .load(musicPlayer.getCurrentTrack().getImageUrl())
                                    .resizeDimen(R.dimen.side_menu_audio_thumbnail_size, R.dimen.side_menu_audio_thumbnail_size)
                                    .centerCrop()
                                    .placeholder(R.drawable.module_music)
                                    .into(thumb);
                        } else {
                            parentNodeListener = new ParentNodeListener();
                            // Each call that reaches this branch replaces parentNodeListener with
                            // a new listener for this request.
                            NodeStore.getInstance().request(
                                    musicPlayer.getCurrentTrack().getParentScid(),
                                    NodeStore.getGetter(musicPlayer.getCurrentTrack().getParentScid(), 0),
                                    parentNodeListener);
                        }
                    }
                    activity.unbindService(this);
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {}
            };

            Intent intent = new Intent(activity, MusicPlayerService.class);
            // Binding is asynchronous, so the widget is updated later, inside onServiceConnected.
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            musicControl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hook for subclasses; UserStoreListener calls it right after setupCommonWidgets, so subclass
     * code runs after the common widgets have been looked up and wired.
     */
    protected void setupYourWidgets() {};

	/**
	 * Looks up the shared menu views, applies community branding and the sponsor image, and wires
	 * the common click handlers. Runs after the user has loaded, because branding comes from
	 * loggedInUser's community.
	 */
	private void setupCommonWidgets() {
		menuLayout = (LinearLayout) findViewById(R.id.pullout_menu_layout);
        communityLayout = findViewById(R.id.community_layout);
        communityThumb = (ImageView) findViewById(R.id.community_thumb);
        communityName = (TextView) findViewById(R.id.community_name);
		pmActivity = (Button) activity.findViewById(R.id.pm_activity);
        pmPods = (Button) activity.findViewById(R.id.pm_pods);
		pmFeedback = (Button) activity.findViewById(R.id.pm_feedback);
		pmLogout = (ToggleButton) activity.findViewById(R.id.pm_logout);
		pmUserInfo = (ProfileInfoView) activity.findViewById(R.id.pm_info);

        // currently hiding if there is no community associated with the user.
        String uuid = PassportUser.getLoggedInUserUuid();
        // With no logged-in uuid the whole branding step is skipped and the community block keeps
        // its layout visibility.
        if(uuid != null && !uuid.isEmpty()) {
            // Branding needs a loaded user whose community has branding switched on; otherwise the
            // whole community block is hidden.
            if (loggedInUser != null &&
                    loggedInUser.getCommunity() != null &&
                    loggedInUser.getCommunity().getBrandingBoolean()) {
                String tmp = loggedInUser.getCommunity().getName();
                // An empty name or image URL hides only that part, leaving the rest of the
                // community block shown.
                if(tmp.isEmpty()) {
                    communityName.setVisibility(View.GONE);
                } else {
                    communityName.setText(tmp);
                }
                if(loggedInUser.getCommunity().getImageUrl().isEmpty()) {
                    communityThumb.setVisibility(View.GONE);
                } else {
                    // The server is prefixed to the image path when needed, then the URL is sized
                    // for the large header thumbnail.
                    tmp = PassportServer.addServerIfNeeded(loggedInUser.getCommunity().getImageUrl());
                    tmp = ImageUrlBuilder.makeBuilder(tmp).setImageSizeResource(R.dimen.activity_header_largeThumb_size).build();
                    Picasso.with(BaseApplication.getContext())
                            .load(tmp)
                            .placeholder(null)
                            .resizeDimen(R.dimen.activity_header_largeThumb_size, R.dimen.activity_header_largeThumb_size)
                            .into(communityThumb);
                }
                // A light community colour needs dark text and icons, so each menu button swaps to
                // its dark drawable and transparent_black text.
                if (!loggedInUser.getCommunity().isColorModeDark()) {
                    int resID = R.color.transparent_black;
                    communityName.setTextColor(getResources().getColor(resID));
                    pmUserInfo.setTextColor(resID);
                    pmActivity.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.nav_activity_dark), null, null, null);
                    pmActivity.setTextColor(getResources().getColor(resID));
                    pmPods.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.vault_icon), null, null, null);
                    pmPods.setTextColor(getResources().getColor(resID));
                    pmFeedback.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.nav_feedback_dark), null, null, null);
                    pmFeedback.setTextColor(getResources().getColor(resID));
                    pmLogout.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.nav_logout_dark), null, null, null);
                    pmLogout.setTextColor(getResources().getColor(resID));
                }

                //set background color, white keeps the default
                tmp = loggedInUser.getCommunity().getColor();
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
				// Example: "#336699" becomes the background, while "#ffffff" matches
				// COLOR_WHITE_HEX ignoring case and the default stays.
				if(!tmp.isEmpty()) {
					if (!tmp.equalsIgnoreCase(COLOR_WHITE_HEX)) {
						menuLayout.setBackgroundColor(Color.parseColor(tmp));
					}
                }
            } else {
                communityLayout.setVisibility(View.GONE);
            }
        }

		EditText searchET = (EditText) findViewById(R.id.pm_search);
		searchET.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only an Enter key-down is consumed; other keys return false and reach the
				// EditText normally.
				boolean result = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					result = true;
					// check if something is searched and if so move to the search results
					if (searchET.getText().toString().length() > 0) {
						menuIntent = SearchResultsActivity_new.getLauncher()
								.setSearchString(searchET.getText().toString())
								.getIntent();
					}
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);

					showContent(true);
					// Cleared so the search box is empty the next time the menu opens.
					searchET.setText("");
				}
				return result;
			}
		});
		ProfileInfoView view = (ProfileInfoView) activity.findViewById(R.id.pm_info);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                boolean doAction = true;
                // Skips navigation when the current screen already shows the logged-in user's own
                // profile; on another user's profile the tap still opens the own one.
                if(activity instanceof UserProfileActivity){
                    UserProfileActivity upa = (UserProfileActivity) activity;
                    if (!upa.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
                        doAction = true;
                    } else {
                        doAction = false;
                    }
                }
                if(doAction) {
                    menuIntent = new Intent(activity, UserProfileActivity.class);
                    menuIntent.putExtra("uuid", PassportUser.getLoggedInUserUuid());
                    menuIntent.putExtra("display_pullout", true);
                }
				showContent(true);
			}
		});
        ImageView sponsorImage = (ImageView) findViewById(R.id.sponsor_image);
        Sponsor sponsor = loggedInUser.getSponsor();
        // A missing sponsor, a null URL or an empty URL all hide the image.
        if(sponsor == null || sponsor.getImageUrl() == null || sponsor.getImageUrl().isEmpty()) {
            sponsorImage.setVisibility(View.GONE);
        } else {
            String url = PassportServer.addServerIfNeeded(sponsor.getImageUrl());
            // Requests the ImageUrlBuilder.orig size, unlike the community thumbnail, which asks
            // for a fixed dimension.
            url = ImageUrlBuilder.makeBuilder(url).setImageSizeResource(ImageUrlBuilder.orig).build();
            Picasso.with(BaseApplication.getContext())
                    .load(url)
                    .placeholder(null)
                    .into(sponsorImage);
        }

		Button button = (Button) activity.findViewById(R.id.pm_passport_logo);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Same check as the profile header, but this handler does not call showContent, so
                // the queued intent starts only when the menu next closes or loggedIn runs.
                boolean doAction = true;
                if(activity instanceof UserProfileActivity){
                    UserProfileActivity upa = (UserProfileActivity) activity;
                    if (!upa.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
                        doAction = true;
                    } else {
                        doAction = false;
                    }
                }
                if(doAction) {
                    menuIntent = new Intent(activity, UserProfileActivity.class);
                    menuIntent.putExtra("uuid", PassportUser.getLoggedInUserUuid());
                    menuIntent.putExtra("display_pullout", true);
                }
			}
		});
		Button button1 = (Button) activity.findViewById(R.id.pm_activity);
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside ActivitiesActivity nothing is queued and the tap only closes the menu;
				// elsewhere it opens the logged-in user's activity list.
				if (!(activity instanceof ActivitiesActivity)) {
					menuIntent = new Intent(activity, ActivitiesActivity.class);
					menuIntent.putExtra("parse_type",ActivityAdapter.ParsingFor.Logged);
					menuIntent.putExtra("uuid", PassportUser.getLoggedInUserUuid());
				}
				showContent(true);
			}
		});
		Button button2 = (Button) activity.findViewById(R.id.pm_feedback);
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SEND intent with a preset recipient and with subject and body from string
				// resources, started once the menu has closed.
				menuIntent = new Intent(android.content.Intent.ACTION_SEND);
				menuIntent.setType("plain/text");
				menuIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				menuIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_email_subject));

				menuIntent.putExtra(android.content.Intent.EXTRA_TEXT,getResources().getString(R.string.feedback_email_body) + "\n");

				showContent(true);
			}
		});

		Button button3 = (Button) activity.findViewById(R.id.pm_logout);
		button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown first; closing the menu then starts any intent still stored
				// in menuIntent.
				createLogoutDialog();
				showContent(true);
			}
		});

        // set up the "now playing" widget at the bottom of the pullout menu
        View musicWidget = findViewById(R.id.slide_out_menu_music_view);
        // Taps on the widget outside its play/pause button open the full player screen.
        musicWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuIntent = new Intent(activity, AudioPlayerActivity.class);
                showContent(true);
            }
        });
        View playPause = musicWidget.findViewById(R.id.play_pause_button);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binds for a single toggle: pauses if playing, plays otherwise, sets the icon for
                // the new state and then unbinds.
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
                        final MusicPlayerService musicPlayer = binder.getService();

                        View musicControl = findViewById(R.id.slide_out_menu_music_view);
                        ImageView playPause = (ImageView) musicControl.findViewById(R.id.play_pause_button);
                        if(musicPlayer.isPlaying()) {
                            musicPlayer.pause();
                            playPause.setImageResource(R.drawable.btn_nav_play);
                        } else {
                            musicPlayer.play();
                            playPause.setImageResource(R.drawable.btn_nav_pause);
                        }
                        activity.unbindService(this);
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName className) {}
                };

                Intent intent = new Intent(activity, MusicPlayerService.class);
                activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        });
	}

	/* Often when logging in we want to go to the information that required the logging in in the
	* first place. This starts the intent that was locked in before logging in.
	*/
	@Override
	public void loggedIn() {
		if (menuIntent != null) {
			activity.startActivity(menuIntent);
			menuIntent = null;
		}
	}

    /**
     * Receives the track's parent node for the music thumbnail and uses the node's image unless it
     * is empty or the node is of POD_TYPE, in which case the default music drawable is loaded.
     * Both callbacks clear the parentNodeListener field.
     */
    private class ParentNodeListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            parentNode = item;
            if(!parentNode.getAbsoluteImageUrl().isEmpty() && parentNode.getType() != Node.POD_TYPE) {
                Picasso.with(getContext()).
                        load(parentNode.getAbsoluteImageUrl()).
                        resizeDimen(R.dimen.side_menu_audio_thumbnail_size, R.dimen.side_menu_audio_thumbnail_size).
                        centerCrop().
                        placeholder(R.drawable.module_music).
                        into(thumb);
            } else  {
                Picasso.with(getContext()).load(R.drawable.module_music).
                        resizeDimen(R.dimen.side_menu_audio_thumbnail_size, R.dimen.side_menu_audio_thumbnail_size).
                        centerCrop().
                        into(thumb);
            }
            parentNodeListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            parentNodeListener = null;
        }
    }


    /**
     * Receives the logged-in user and runs the user-dependent setup in order: common widgets,
     * subclass widgets, then data. On failure nothing is wired, so the menu keeps only its
     * inflated layout plus the refresh done on each open.
     */
    class UserStoreListener implements Store.StoreListener<User>  {
        @Override
        public void requestSuccess(User item) {
            loggedInUser = item;
            setupCommonWidgets();
            setupYourWidgets();
            loadData();
            userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }
}
