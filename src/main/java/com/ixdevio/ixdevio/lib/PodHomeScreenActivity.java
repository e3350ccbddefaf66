package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.Permission;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.FuzzyCount;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.SpanSetter;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.LikesView;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodHomeScreenActivity extends FragmentBasedIxdevioActivity implements
		PopupMenu.OnMenuItemClickListener,
		PodHomeScreenFragment.RefreshListener,
		UnfollowDialogFragment.UnfollowDialogFragmentListener {

	private final int NUMBER_OF_TABS = 3;

	private static int threshHoldHeight;

	private final boolean HIDE_ADD_BUTTON = false;

	/*
	 * So apparently I need to keep track of the things the ToolTip lib is
	 * handing me so I can control it's lifecycle getting it to close and saying
	 * the right things to my view. Without this stuff it will keep showing and
	 * once showing it's there forever. Sucks.
	 */
	ToolTipView myToolTipView = null;
	ToolTipRelativeLayout toolTipRelativeLayout = null;

	private static final int NODE_LIST_POSITION = 1;
	private static final int ACTIVITY_FEED_POSITION = 0;
	private static final int FOLLOWERS_POSITION = 2;
	private static final String SKID_EXTRA = "skid_extra";
	private static final String TITLE_EXTRA = "title_extra";
	private String scid;
	private Node node;
	private NodeStoreListener listener = null;
	private MyPagerAdapter pagerAdapter;
	private ViewPager pager;
	private View bannerLayout;
	private int currentFragPosition = 0;
	private boolean firstOpen = true;
	private View addButton = null;
	private ImageView headerMenu = null;
	private View shareButton = null;
	private View commentButton = null;
	private LikesView likeButton = null;
	private boolean sentLog = false;
	private ToggleButton followButton;
	private ContainerBannerView header;
	private ContainerBannerView bannerBackground;
	private TabPageIndicator tabs;
	private View divider0;
	private View divider1;
	private View divider2;
	private int bottomDividerWidths[];
	private boolean tt_shouldDisplayForUserLaunch = false;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 h), which fits in an int.
	 */
	private static final int REFRACTORY_PERIOD = 1000 * 60 * 60 * 24; // ms *
																		// sec
																		// *
																		// min *
																		// hour
	private static final int[] BUCKET_SIZES = { 2, 5, 10, 18 };
	private boolean frozen = false;

	public PodHomeScreenActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh launch, not a recreation. The tooltip check and the view
		// count below happen only then.
		if (savedInstanceState == null) {
			tt_shouldDisplayForUserLaunch = true;
		}

		// This is negative, in pixels. It is static, so every instance shares it and each onCreate
		// sets it again.
		threshHoldHeight = (int) (-1.0f * getResources().getDimension(
				R.dimen.banner_height));

		// IllegalAccessError is an Error, so a launch without extras crashes. ActivityLauncher
		// always supplies them.
		if (getIntent().getExtras() == null) {
			throw new IllegalAccessError("Use the launcher luke");
		}

		scid = getIntent().getExtras().getString(SKID_EXTRA);

		if (savedInstanceState == null) {
			Node.addToViewCount(scid);
		}

		setContentView(R.layout.activity_pod_homescreen);

		VolleyBall.getInstance().getBus().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The node is requested on every resume. The listener field is cleared in onStop and after
		// each result.
		listener = new NodeStoreListener();
		NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1),
				listener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		listener = null;

		if (myToolTipView != null) {
			myToolTipView.remove();
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		pager = (ViewPager) findViewById(R.id.PHS_viewPager);
		// A limit of 3 with only 3 pages keeps every fragment alive. rOnTranslateBanner and
		// hideCorrectBannerForScrollPosition reach the off-screen pages through getFrag.
		pager.setOffscreenPageLimit(NUMBER_OF_TABS);
		pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		bannerLayout = findViewById(R.id.PHS_banner_layout);
		bannerBackground = (ContainerBannerView) findViewById(R.id.PHS_banner_background);

		tabs = (TabPageIndicator) findViewById(R.id.PHS_indicator);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// While a swipe is in progress, frozen stops scroll updates from switching
				// banners, and the opaque header is shown. Once the pager settles, the banner is
				// chosen again for the page now showing.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					frozen = false;
					hideCorrectBannerForScrollPosition();
				} else {
					frozen = true;
					bannerBackground.setVisibility(View.GONE);
					header.setAlpha(1.0f);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				handlePageSelect(position);
			}
		});

		bottomDividerWidths = new int[3];
		divider0 = findViewById(R.id.divider0);
		divider1 = findViewById(R.id.divider1);
		divider2 = findViewById(R.id.divider2);

		for (int i = 0; i < 3; i++) {

			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
							.getDisplayMetrics());
			// Only the third tab, which shows the follower text, gets 16 dp horizontal padding.
			if (i == 2) {
				final View view = tabs.getTabView(2);
				view.setPadding(padding, 0, padding, 0);
			}

			final int index = i;
			final View view = tabs.getTabView(i);

			ViewTouchFader.fadeViewOnTouch(view, .5f);
			ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							// Global layout fires many times and the listener is never removed. A
							// width of 0 means not yet measured, so each divider is sized from the
							// first non-zero tab width. Only dividers 0 and 1 are sized here.
							if (bottomDividerWidths[index] == 0) {
								switch (index) {
								case 0:
									bottomDividerWidths[index] = view
											.getWidth();

									LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) divider0
											.getLayoutParams();
									params0.width = bottomDividerWidths[index];

									divider0.setLayoutParams(params0);

									break;
								case 1:
									bottomDividerWidths[index] = view
											.getWidth();

									LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) divider1
											.getLayoutParams();
									params1.width = bottomDividerWidths[index];

									divider1.setLayoutParams(params1);

									break;
								default:
									break;
								}
							}
						}
					});
		}

		followButton = (ToggleButton) findViewById(R.id.followBTN);

		/*
		 * TODO perhaps follow button and user stuff should be it's own view
		 * like "with user info" of something. Seems like code like this is in
		 * like 5 places.
		 */

		header = (ContainerBannerView) this.findViewById(R.id.PHS_banner);

		setupHeaderBarWidgets();
	}

	@Subscribe
	public void oelNodeDeleted(final Node.oeNodeDeleted event) {

		// The activity closes if its own node is among the deleted ones.
		for (String orphan : event.scids) {
			if (orphan.equals(scid)) {
				finish();
				break;
			}
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Activity results are routed to the node list fragment at position 1.
		if (((PodHomeScreenNodeListFragment) pagerAdapter.getFrag(1))
				.handleOnActivityResult(requestCode, resultCode, data)) {
			return;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the bus registration in onCreate.
		VolleyBall.getInstance().getBus().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		firstOpen = false;
	}

	public void fragmentRefreshed(Fragment caller) {
		// This forces a refresh instead of a plain request. Which fragment called does not matter.
		listener = new NodeStoreListener();
		NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1),
				listener);
	}

	public View getBannerLayout() {
		return bannerLayout;
	}

	public int getCurrentFragPosition() {
		return this.currentFragPosition;
	}

	/**
	 * This translates the banner when the list scrolls. Don't let it make it's
	 * top margin negative past a certain point. I don't want to call this from
	 * anywhere but the currently visible fragment but i dont see a good way to
	 * enforce it.
	 * 
	 * @param translationY
	 */
	public void rOnTranslateBanner(int translationY) {
		if (bannerLayout != null && bannerLayout.getLayoutParams() != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerLayout
					.getLayoutParams();

			int origMargin = params.topMargin;

			// The banner's top margin is kept between threshHoldHeight (minus the banner height)
			// and 0. For example, with a 200 px banner the threshold is -200; a margin of -150
			// with translationY -80 would give -230, so it is clamped to -200. A margin already
			// outside the range snaps to the nearer limit.
			if (params.topMargin < threshHoldHeight) {
				params.setMargins(0, threshHoldHeight, 0, 0);
			} else if (params.topMargin + translationY < threshHoldHeight) {
				params.setMargins(0, threshHoldHeight, 0, 0);
			} else if (params.topMargin > 0) {
				// This is the back to normal because we are scrolled to top
				// rule
				params.setMargins(0, 0, 0, 0);
			} else if (params.topMargin + translationY > 0) {
				// set to 0 so we don't constantly snap back and then get
				// canceled
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(0, params.topMargin + translationY, 0, 0);
			}

			bannerLayout.setLayoutParams(params);

			hideCorrectBannerForScrollPosition();

			// and now move the other fragments passively if it is moving at all
			int scrolledBy = params.topMargin - origMargin;
			if (scrolledBy != 0) {
				for (int i = 0; i < NUMBER_OF_TABS; i++) {
					if (i != currentFragPosition) {
						if (pagerAdapter.getFrag(i) != null) {
							pagerAdapter.getFrag(i).moveWithBanner(scrolledBy);
						}
					}
				}
			}
		}

	}

	public void rOnHackNodeCreate() {
		// Nothing is shown on the node list tab.
		if (currentFragPosition == FOLLOWERS_POSITION) {
			Toast.makeText(this, "Added!", Toast.LENGTH_LONG).show();
		} else if (currentFragPosition == ACTIVITY_FEED_POSITION) {
			Toast.makeText(this, "Added!", Toast.LENGTH_LONG).show();
		}
	}

	private void setupHeader() {
		tabs.notifyDataSetChanged();
		setupFollowButton();

		header.setNode(node);
		bannerBackground.setNode(node);
	}

	private void handlePageSelect(int newPosition) {
		// Selections of pages whose fragment does not exist yet are ignored, and
		// currentFragPosition stays as it was.
		if (pagerAdapter.getFrag(newPosition) != null) {

			int oldPosition = currentFragPosition;

			// The position is updated before comingOnScreen so the fragment sees itself as
			// current.
			currentFragPosition = newPosition; // global position follows

			pagerAdapter.getFrag(currentFragPosition).comingOnScreen();

			// The divider under the selected tab is hidden and the other two are shown.
			switch (currentFragPosition) {
			case ACTIVITY_FEED_POSITION:
				divider0.setVisibility(View.INVISIBLE);
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);

				break;
			case NODE_LIST_POSITION:
				divider1.setVisibility(View.INVISIBLE);
				divider0.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);

				break;
			case FOLLOWERS_POSITION:
				divider2.setVisibility(View.INVISIBLE);
				divider0.setVisibility(View.VISIBLE);
				divider1.setVisibility(View.VISIBLE);

				break;
			default:
				break;
			}

		}
	}

	private void hideCorrectBannerForScrollPosition() {
		// While frozen, the banner state set by onPageScrollStateChanged is left alone.
		if (!frozen) {
			if (pagerAdapter.getFrag(currentFragPosition).atTopOfList()) {
				bannerBackground.setVisibility(View.VISIBLE);
				header.setAlpha(0.0f);
			} else {
				bannerBackground.setVisibility(View.GONE);
				header.setAlpha(1.0f);
			}
		}
	}

	private class MyPagerAdapter extends FragmentPagerAdapter implements
			IconPagerAdapter {

		/**
		 * The array length sets getCount (3). It must agree with NUMBER_OF_TABS and the *_POSITION
		 * constants.
		 */
		private PodHomeScreenFragment[] fragments = { null, null,
				null, };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case ACTIVITY_FEED_POSITION:
				fragments[position] = ActivitiesFragment.newInstance(scid,
						ActivityAdapter.ParsingFor.App);
				break;
			case NODE_LIST_POSITION:
				fragments[position] = PodHomeScreenNodeListFragment
						.newInstance(scid, false);
				break;
			case FOLLOWERS_POSITION:
				fragments[position] = PodHomeScreenFollowersListFragment
						.newInstance(scid);
				break;
			default:
				// do nothing
				break;
			}

			fragments[position].setPosition(position);

			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated, FragmentPagerAdapter reuses the fragments that the
			// FragmentManager restored, and getItem is not called for them. Recording them here as
			// well keeps getFrag from returning null for pages that exist.
			Object obj = super.instantiateItem(container, position);

			fragments[position] = (PodHomeScreenFragment) obj;
			fragments[position].setPosition(position);

			return obj;
		}

		public PodHomeScreenFragment getFrag(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		/**
		 * Tabs 0 and 1 show icons only. Tab 2 shows the fuzzy follower count, followed by a plural
		 * string chosen by the exact count.
		 */
		public CharSequence getPageTitle(int position) {

			if (node == null) {
				return "";
			}

			if (position < 2) {
				return "";
			}

			return FuzzyCount.getCommentCountWithSuffix(node.getFollowerCount())
					+ " "
					+ getResources().getQuantityString(
							R.plurals.UsersFollowingPod,
							node.getFollowerCount(), node.getFollowerCount());
		}

		@Override
		public int getIconResId(int index) {
			// IconPagerAdapter has a single method style icon selection thig
			// that is super
			// useless for selecting a group of icons based on state. Check out
			// it's
			// javadoc. So we will do it like we want it to.
			switch (index) {
			// Tab 2 gets a transparent pixel so that only its text shows.
			case ACTIVITY_FEED_POSITION:
				return R.drawable.homescreen_activityfeed;
			case NODE_LIST_POSITION:
				return R.drawable.homescreen_listview;
			default:
				return R.drawable.transparent_pixel;
			}
		}

	}

	class NodeStoreListener implements Store.StoreListener<Node> {

		public void requestSuccess(Node updatedNode) {
			node = updatedNode;

			// If it is a pod i get it needs this log here. This is probably OK
			// for now;
			if (!sentLog) {
				sentLog = true;
				MyMixPanel.newEvent("View Node").setLocation("Vault Homescreen")
						.addNodeToProps(node).queue(PodHomeScreenActivity.this);
			}

			setupHeader();
			// Only the first successful load after a fresh start jumps to the node list tab.
			// onPause clears firstOpen, so a later resume keeps the tab the user chose.
			if (firstOpen) {
				pager.setCurrentItem(NODE_LIST_POSITION, false);
				handlePageSelect(NODE_LIST_POSITION);
				// This is set directly because handlePageSelect leaves currentFragPosition
				// unchanged when that fragment is not instantiated yet.
				currentFragPosition = NODE_LIST_POSITION;
				firstOpen = false;
			}

			setDataInHeaderBar();

			listener = null;

			// Permissions are fetched only for the user's own node.
			if (updatedNode.isMyNode()) {
				getPermissions();
			}
		}

		public void requestFailed(int code) {
			// TODO correctly handle this for diffrent codes.
			listener = null;

			View pb = findViewById(R.id.progressBar1);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}

			AlertDialogFragment frag = AlertDialogFragment.newInstance(
					"Could not load item", R.string.error);
			frag.setDismissesCaller(true);
			frag.show(getFragmentManager(), "error");
		}

	}

	private void setupHeaderBarWidgets() {
		getHeaderBar().clearRightViews();

		headerMenu = (ImageView) HeaderBarView.makeInfoButton(PodHomeScreenActivity.this);
		ViewTouchFader.fadeViewOnTouch(headerMenu, .5f);
		headerMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleHeaderMenu();
			}

		});
		getHeaderBar().addViewToRight(headerMenu);

		shareButton = HeaderBarView.makeShareButton(getActivity(),
				scid);
		getHeaderBar().addViewToRight(shareButton);

		// This won't need to be managed but these persists for the duration so
		// since i see it here I'll hold it.
		commentButton = HeaderBarView
				.makeCustomViewButton(PodHomeScreenActivity.this,
						R.layout.view_comment_button_hb_new,
						R.string.button_hint_post_comment, true);
		ViewTouchFader.fadeViewOnTouch(commentButton, .5f);
		commentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleCommentClick(v);
			}

		});
		getHeaderBar().addViewToRight(commentButton);

		// This won't need to be managed but these persists for the duration so
		// since i see it here I'll hold it.
		likeButton = HeaderBarView.makeCustomLikeButton(
				PodHomeScreenActivity.this, R.layout.view_like_button_hb_new,
				R.string.button_hint_like, true, null);
		getHeaderBar().addViewToRight(likeButton);

		addButton = HeaderBarView.makeAddButton(getActivity(),
				R.string.add);

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleAddClick(v);
			}

		});
		getHeaderBar().addViewToRight(addButton);
	}

	private void handleAddClick(View v) {
		if (node == null) {
			return;
		}

		if (!PassportServer.isNetworkAvailable()) {
			// TODO make toasts not make you cry.
			Toast.makeText(getActivity(),
					"No network connection, please try again later.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		MyMixPanel.newEvent("Add Node Clicked").setLocation("header")
				.addNodeToProps(node).queue(v.getContext());

			/*
			 * TODO this assumes the list fragment sits at NODE_LIST_POSITION.
			 */
			ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment
					.newInstance(pagerAdapter.getFrag(NODE_LIST_POSITION));
			frag.show(getSupportFragmentManager(), "choose type");
			// DialogFragment.show only queues a transaction. Running it now creates the dialog so
			// getDialog returns it. Clearing these window flags lets the dialog take focus and
			// show the soft keyboard.
			getSupportFragmentManager().executePendingTransactions();
			Dialog d = frag.getDialog();
			d.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	private void handleCommentClick(View v) {
		if (node != null) {
			MyMixPanel.newEvent("Comment Clicked").setLocation("header")
					.addNodeToProps(node).queue(v.getContext());
			CommentActivity.getLauncher(node.getScid()).launch(
					PodHomeScreenActivity.this);
		}
	}

	private void handleHeaderMenu() {
		if (node != null) {
			MyMixPanel.newEvent("View Node Settings")
					.setLocation("pod homescreen headerbar")
					.addNodeToProps(node).queue(PodHomeScreenActivity.this);
			if (node.isCanEdit()) {
				EditNodeActivity.getLauncherForEdit(node.getScid()).launch(
						PodHomeScreenActivity.this);
			} else {
				NodeInfoActivity.getLauncher().setPodScid(scid)
						.launch(getActivity());
			}

		}
	}

	private void setDataInHeaderBar() {

		if (node.isCanEdit()) {
			headerMenu.setImageResource(R.drawable.btn_settings);
		} else {
			headerMenu.setImageResource(R.drawable.header_new_info);

		}

		// This won't need to be managed but these persists for the duration so
		// since i see it here I'll hold it.
		((TextView) commentButton.findViewById(R.id.comment_count_text))
				.setText((Integer.toString(node.getCommentCount())));

		likeButton.setNode(node);

		if (node.isCanAdd()) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}

		// check if we want to show a tool tip and then decide if we want to.
		if (tt_shouldDisplayForUserLaunch) {
			tt_shouldDisplayForUserLaunch = false;
			dealWithToolTip();
		}
	}

	private void dealWithToolTip() {
		PersistedData pd = PersistedData.makePersistedData();

		/*
		 * TODO I keep assuming that it is controlled by the persisted data of
		 * last time a tool tip popped. While this may not be the case there are
		 * no other ways to tell. If this is ever incorrect it will lead to
		 * cases of too many tool tips popping. They will pop more often than
		 * expected. Probably not that large a deal. More of an annoyance than a
		 * problem.
		 */

		// if the node has no kids return
		if (node.getChildren() == null || node.getChildren().isEmpty()) {
			return;
		}

		// check if in refractory period on toast that we don't want to show
		// anything
		if (inRefractory()) {
			return;
		}

		// increment and then check if we are at a display interval
		// BUCKET_SIZES{2, 5, 10, 18};
		pd.incrementSeenPodsCount().commit();

		int laps = pd.getSeenPodsCount();

		boolean goodNum = false;

		for (int i : BUCKET_SIZES) {

			if (laps == i) {
				goodNum = true;
				break;
			}
		}

		if (goodNum) {
			dealWithShowingTip();
		}
	}

	/**
	 * This version deals with the follow button. It has a different set of
	 * rules for display. The only requirement is that we haven't spammed it
	 * enough and that we are not in the refractory period post toast. Well also
	 * that we haven't done it a shit ton before anyway.
	 */
	private void dealWithToolTipForFollow() {
		PersistedData pd = PersistedData.makePersistedData();

		int laps = pd.getSeenPodsCount();

		// if the number of pods seen is > the max bucket we are out
		// of the game and will never show anything again.
		if (laps > BUCKET_SIZES[BUCKET_SIZES.length - 1]) {
			return;
		}

		// check if in refractory period on toast
		// that we DO NOT want to show anything.
		if (inRefractory()) {
			return;
		}

		// adjust the count up to the first larger bucket
		// if it exists.
		for (int i = 0; i < BUCKET_SIZES.length; ++i) {

			if (laps < BUCKET_SIZES[i]) {
				pd.setSeenPodsCount(BUCKET_SIZES[i]).commit();
				break;
			}
		}
		// show the tips
		dealWithShowingTip();
	}

	private void dealWithShowingTip() {
		// do the pop up thing
		// two sections
		SpannableStringBuilder text = new SpannableStringBuilder();

		SpanSetter.appendWithSpan(text, "Share this link",
				new ForegroundColorSpan(Color.WHITE),
				new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
						R.dimen.shareTip_title)));

		text.append("\n");

		SpanSetter.appendWithSpan(text, "Share the link to any vault",
				new ForegroundColorSpan(0xffeeb6b6),
				new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
						R.dimen.shareTip_body)));

		text.append("\n");

		SpanSetter.appendWithSpan(text, "folder, or content.",
				new ForegroundColorSpan(0xffeeb6b6),
				new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
						R.dimen.shareTip_body)));

		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);

		// Color is in AARRGGBB format
		ToolTip toolTip = new ToolTip().withText(text)
				.withColor(0xffff0000).withAnimationType(
						ToolTip.AnimationType.FROM_TOP);

		myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip,
				shareButton);

		// Recording the trigger time starts the 24 h refractory period for both the view path and
		// the follow path.
		PersistedData.makePersistedData()
				.setLastShareHintTriggerTime(System.currentTimeMillis())
				.commit();
	}

	private boolean inRefractory() {
		return (System.currentTimeMillis() - PersistedData
				.makePersistedData().getLastShareHintTriggerTime()) < REFRACTORY_PERIOD;
	}

	private void setupFollowButton() {
		if (node.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
			// The follow button is hidden on the user's own node.
			followButton.setVisibility(View.GONE);
		} else {
			ViewTouchFader.fadeViewOnTouch(followButton, .5f);
			followButton.setVisibility(View.VISIBLE);
			followButton.setChecked(FollowUtils.amFollowingPod(scid));
			followButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// ToggleButton has already flipped its checked state before onClick runs.
					// Checked means the user has just followed. Unchecked means they tapped to
					// unfollow, which must be confirmed first.
					if (followButton.isChecked()) {
						ToggleButton tb = (ToggleButton) v;
						FollowUtils.followPod(node, tb.isChecked());
						pagerAdapter.getFrag(FOLLOWERS_POSITION)
								.comingOnScreen();

						dealWithToolTipForFollow();

					} else {
						showUnfollowDialog();
					}
					tabs.notifyDataSetChanged();
				}
			});
		}
	}

	private void getPermissions() {
		Uri.Builder api = new Uri.Builder();
		// This builds the relative path n/{scid}/_/permissions. appendEncodedPath inserts scid
		// without encoding it.
		api.appendEncodedPath("n");
		api.appendEncodedPath(scid);
		api.appendEncodedPath("_");
		api.appendEncodedPath("permissions");

		ApiWrapperFactory.RequestBuilder rb = ApiWrapperFactory.getBuilder_api(api.toString()).setAcceptHeader("application/vnd.ixdevio-node-permissions+json;v=1").setResponceListner(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Permissions are cleared before refilling. If a JSONException occurs, the ones
				// added before it stay.
				node.clearPermissions();

				try {
					JSONArray permissions = response
							.optJSONArray("permissions");

					if (permissions != null) {
						for (int i = 0; i < permissions.length(); i++) {
							node.addPermission(new Permission(permissions
									.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					// TODO not much we can do here.
				}

			}

		});

		// THE RESPONSE LISTENER SHOULD BE SET BEFORE BUILDING THE REQUEST
		VolleyBall.getInstance().getQueue().add(rb.build());
	}

	// MENU STUFF BEGINS HERE
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return true;
	}

	public void showUnfollowDialog() {
		DialogFragment dialog = UnfollowDialogFragment.newInstance(
				UnfollowDialogFragment.POD_TYPE, node.getTitle());
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "UnfollowDialogFragment");
	}

	@Override
	public void onUserPositiveClick(DialogFragment dialog) {
	}

	@Override
	public void onUserNegativeClick(DialogFragment dialog) {
	}

	@Override
	public void onPodPositiveClick(DialogFragment dialog) {
		FollowUtils.followPod(node, false);
		setupFollowButton();
		tabs.notifyDataSetChanged();
		// The followers list is refreshed only when it is the visible tab.
		if (currentFragPosition == 2) {
			pagerAdapter.getFrag(currentFragPosition).comingOnScreen();
		}
	}

	@Override
	public void onPodNegativeClick(DialogFragment dialog) {
		// If the unfollow is cancelled, the button goes back to checked because the pod is still
		// followed.
		if (!followButton.isChecked()) {
			followButton.setChecked(!followButton.isChecked());
		}
	}

	/**
	 * This is the only shown way to supply SKID_EXTRA, which onCreate requires. The title defaults
	 * to "".
	 */
	public static class ActivityLauncher {
		private String title = "";
		private final String skid;

		public ActivityLauncher(String skid) {
			this.skid = skid;
		}

		public ActivityLauncher setTitle(String title) {
			this.title = title;
			return this;
		}

		public Intent getIntent() {
			Intent intent = new Intent(BaseApplication.getContext(),
					PodHomeScreenActivity.class);
			intent.putExtra(SKID_EXTRA, skid);
			intent.putExtra(TITLE_EXTRA, title);
			return intent;
		}

		public void launch(Activity launchingActivty) {
			launchingActivty.startActivity(getIntent());
		}
	}

	public static ActivityLauncher getLauncher(String skid) {
		return new ActivityLauncher(skid);
	}
}
