/*
 * Shows search results in three swipeable tabs (All, People, Vaults), and each tab pages through
 * results from the search API as its list is scrolled. The header bar's text field holds the
 * query. Pressing Enter copies its text into the activity's searchString, and the pager adapter
 * passes it to every tab fragment it has created, which restarts that fragment's paging. Each
 * fragment keeps one items list that its endless adapter fills from Volley responses and that the
 * wrapped row adapter renders. A generation counter lets late responses from an earlier query be
 * dropped.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.SearchItem;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.BadgableImageView;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity_new extends FragmentBasedIxdevioActivity {

	/**
	 * Entry point for starting the screen: chain setSearchString, then call launch or getIntent.
	 */
	public static ActivityLauncher getLauncher()
	{
		return new ActivityLauncher();
	}
	
	private static final String SEARCH_STRING_EXTRA = "searchstring_extra";
	
	/**
	 * Builds the start intent. searchString defaults to an empty string, which setForNewSearch
	 * ignores, so an empty query neither clears nor resets a tab's list.
	 */
	public static class ActivityLauncher{
		private String searchString = "";
		
		public ActivityLauncher setSearchString(String searchString) {
			this.searchString = searchString;
			return this;
		}

		public Intent getIntent() {
			Intent intent = new Intent(BaseApplication.getContext(), SearchResultsActivity_new.class);
			intent.putExtra(SEARCH_STRING_EXTRA, searchString);
			return intent;
			
		}
		
		public void launch(Activity launchingActivty)
		{
			launchingActivty.startActivity(getIntent());
		}
	}
	
	
	View headerMenu;
	ViewPager pager;
	int currentTab = 0;
	MyPagerAdapter pagerAdapter;
	private String searchString = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the presence of extras is checked. An intent built by ActivityLauncher always
		// carries the search extra, so this rejects intents assembled some other way.
		if(getIntent().getExtras() == null){
			throw new IllegalAccessError("Use the launcher luke");
		}
		searchString = getIntent().getStringExtra(SEARCH_STRING_EXTRA);
 		setContentView(R.layout.activity_view_pager);
		HeaderBarView hb = getHeaderBar();
		hb.setForLargeRightView();
		final TextView searchET = HeaderBarView.makeTextField(this);
		hb.addViewToRight(searchET);
		hb.requestLayout();
		searchET.setText(searchString);

		pager = (ViewPager)findViewById(R.id.viewPager);
		// With three tabs, a limit of 2 keeps every page alive from any position, so all three
		// fragments exist and doSearch reaches each of them.
		pager.setOffscreenPageLimit(2);
		pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		searchET.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only an Enter key-down starts a search. Any other key returns false, so the
	            // field still handles it normally.
	            if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
	            	
	            	
	            	// The cast relies on makeTextField returning an editable field. searchString
	            	// must be updated before doSearch, which reads it from the activity.
	            	searchString = ((EditText)v).getText().toString();
	            	pagerAdapter.doSearch();
	            	
	            	// After the search starts, focus leaves the field and the soft keyboard is
	            	// hidden using the field's window token.
	            	v.clearFocus();
	            	InputMethodManager imm = (InputMethodManager)getSystemService(
	            		      Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            	return true;
	            }
				
				return false;
			}
		});
		
		
	}
	
	/**
	 * Tab titles and the live fragment for each tab are held in parallel arrays indexed by page
	 * position. A fragment slot stays null until its page is first instantiated.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter{
		
		private String[] tabs = {"All", "People", "Vaults"};
		private SearchResultsFragment[] fragments = {null, null, null};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// A new fragment is stored in its slot and seeded with the current query. Position 0
			// searches ALL, 1 searches USERS and 2 searches PODS. getCount limits positions to
			// 0–2, so the default branch is not reached.
			fragments[position] = new SearchResultsFragment();
			switch (position) {
			case 0:
				fragments[position].setSearchType(PassportServer.SearchTypes.ALL);
				fragments[position].setSearchString(searchString);
				break;
			case 1:
				fragments[position].setSearchType(PassportServer.SearchTypes.USERS);
				fragments[position].setSearchString(searchString);
				break;
			case 2:
				fragments[position].setSearchType(PassportServer.SearchTypes.PODS);
				fragments[position].setSearchString(searchString);
				break;

			default:
				break;
			}
			return fragments[position];
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The manager may hand back a fragment it already holds without calling getItem, so
			// the slot, search type and current search string are applied here as well.
			Object obj = super.instantiateItem(container, position);

			if(obj != null)
			{
				SearchResultsFragment frag = (SearchResultsFragment) obj;
				fragments[position] = frag;
				frag.setSearchType(position == 1 ? PassportServer.SearchTypes.USERS
						: position == 2 ? PassportServer.SearchTypes.PODS : PassportServer.SearchTypes.ALL);
				frag.setSearchString(searchString);
				
			}
			
			
			return obj;
		}

		@Override
		public int getCount() {
			return tabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position];
		}
		
		/**
		 * Passes the activity's current searchString to each fragment already created. Null slots
		 * are skipped; those pages receive the query later in getItem or instantiateItem.
		 */
		public void doSearch() {
			for (SearchResultsFragment frag : fragments) {
				if(frag != null){
					frag.setSearchString(searchString);
				}
			}
		}

	}
	
	/**
	 * One tab's result list. The pager adapter may set the search type and string before onCreate
	 * runs, while adapter is still null, so setSearchString then only stores the string and
	 * onCreateView starts the first search.
	 */
	public static class SearchResultsFragment extends Fragment {
		
		ViewSwitcher switcher;
		/**
		 * Backing list shared by both adapters: the endless adapter appends to it and
		 * searchBaseAdapter reads rows from it.
		 */
		List<SearchItem> items = new ArrayList<SearchItem>();
		SearchAdapter adapter = null;
		private boolean showingEmpty = false;
		private PassportServer.SearchTypes searchType = PassportServer.SearchTypes.ALL;
		private String searchString = "";
		private boolean isFirstTime = true;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The endless adapter wraps the row adapter. Result rows come from searchBaseAdapter,
			// and the trailing loading row comes from getPendingView.
			adapter = new	SearchAdapter(new searchBaseAdapter());
			
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			View rootView = inflater.inflate(R.layout.activity_search_results_frag,
					container, false);

			ListView lv = (ListView) rootView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			
			lv.setEmptyView(rootView.findViewById(android.R.id.empty));
			

			// isFirstTime limits this to the first view, so a later onCreateView on the same
			// instance keeps the loaded items instead of clearing them and restarting the search.
			if(isFirstTime){
				adapter.setForNewSearch(searchString);
				isFirstTime = false;
			}
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Rows are dispatched by item type. "user" opens the profile by uuid, "vault"
					// opens the node launcher for its scid at index 0, and any other type does
					// nothing.
					if("user".equals(items.get(position).getType()))
					{
						Intent intent = new Intent(getActivity(), UserProfileActivity.class);
						intent.putExtra("uuid", items.get(position).getItemUuid());
						startActivity(intent);
					}
					else if("vault".equals(items.get(position).getType()))
					{
						NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
						launcher.addScid(items.get(position).getScid());
						launcher.setStartingIndex(0);
						launcher.launch(getActivity());
					}
					
				}
			});


			return rootView;
		}

		public void setSearchType(PassportServer.SearchTypes type) {
			
			searchType = type;
			

			
		}
		
		public void setSearchString(String searchText)
		{
			
			searchString = searchText;
			
			if(adapter != null)
			{
			adapter.setForNewSearch(searchString);
			}
		}

		/**
		 * Paging state for the current query. numberHits caps how many items are expected and
		 * starts at 1000. pageNumber is the next page to request, and searchGeneration identifies
		 * the current query.
		 */
		private class SearchAdapter extends EndlessAdapter
		{
			private JSONArray results;
			private int numberHits = 1000;
			private int pageNumber = 1;
			private int searchGeneration = 0;
			

			public SearchAdapter(BaseAdapter wrapped) {
				super(wrapped);
				// Background running is turned off, so the fetch is not run as a separate task.
				// cacheInBackground only queues a Volley request and returns; the response
				// listener later appends the results and calls onDataReady.
				setRunInBackground(false);
				
			}

			@Override
			protected boolean cacheInBackground() throws Exception {
				PassportServer server = new PassportServer(PassportApplication.getContext());

				// pageNumber is read and then incremented. The first call after setForNewSearch
				// requests page 1 and the next call requests page 2.
				String api = server.getSearchApi(searchString, searchType, pageNumber++);
						 
				ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory
						.getBuilder_api(api)
						.setResponceListner(getResponcePolice());

				VolleyBall.getInstance().getQueue().add(builder.build());

				// Returning true keeps appending enabled. The listener switches it off with
				// stopAppending when results run out.
				return true;
			}
			
			@Override
            protected void	appendCachedData()
			{
					// Adds the entries of the last stored results array to items unless numberHits
					// is zero. A JSON error ends the loop and is only printed.
					if(numberHits != 0)
					{
						try {

							for (int index = 0; index < results.length(); index++) {
								JSONObject searchItemJSON = results.getJSONObject(index);
								SearchItem item = new SearchItem(searchItemJSON);
								items.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
			}
			@Override
            protected View	getPendingView(ViewGroup parent)
			{
				ProgressBar view = new ProgressBar(getActivity());
				return view;
				
			}
			
			private Response.Listener<JSONObject> getResponcePolice()
			{
				// The generation is captured when the request is built, so the listener can tell
				// whether setForNewSearch has run since then.
				final int generation = searchGeneration;
				return new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Example: the first query's request captures generation 1. If the user
						// searches again, searchGeneration becomes 2, so this response adds
						// nothing and only onDataReady is called.
						if(generation != searchGeneration)
						{
							onDataReady();
							return;
						}
						int itemsReturned = 0;
						try {
							int numberItems = response.getInt("hits");
							// hits is the total the server reports, and taking the minimum keeps
							// the 1000 cap. For example, hits 37 gives 37, while hits 5000 gives
							// 1000.
							numberHits = Math.min(numberItems, numberHits);
							results = response.getJSONArray("results");
							
							// itemsReturned is set only after hits and results both parse. A
							// response missing either one counts as empty and stops paging below.
							itemsReturned = results.length();

							for (int index = 0; index < itemsReturned; index++) {
								JSONObject searchItemJSON = results.getJSONObject(index);
								SearchItem item = new SearchItem(searchItemJSON);
								items.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						

						if(itemsReturned == 0)
						{
							stopAppending();
						}
						
						// Paging also ends once the list holds exactly the expected total. With
						// hits 37, the page that brings items to 37 stops further requests.
						if(items.size() == numberHits)
						{
							stopAppending();
						}
						onDataReady();
					}
				};
			}
			
			/**
			 * An empty query is ignored, leaving the list and paging state untouched. Otherwise
			 * the list is emptied, paging restarts at page 1 under a new generation with the 1000
			 * cap, and restartAppending lets the loading row fetch again.
			 */
			void setForNewSearch(String searchString) {
				if(searchString.length() == 0)
				{
					return;
				}
				
				
				items.clear();
				pageNumber = 1;
				searchGeneration++;
				numberHits = 1000;
				restartAppending();
				notifyDataSetChanged();
			}
		}
		



		private class searchBaseAdapter extends BaseAdapter 
		{

			@Override
			public int getCount() {
				return items.size();
			}
			
			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every row reports id 0, so rows cannot be told apart by id.
				return 0;
			}

			@Override
			public View getView(int index, View view, ViewGroup parent) {
				View rowView = view;
				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_search_item, parent, false);
					// Child views are cached as tags keyed by their own ids, so a recycled row
					// skips the findViewById lookups.
					rowView.setTag(R.id.image_view, rowView.findViewById(R.id.image_view));
					rowView.setTag(R.id.search_tilte, rowView.findViewById(R.id.search_tilte));
					rowView.setTag(R.id.search_subtitle, rowView.findViewById(R.id.search_subtitle));
				}
				
				SearchItem item = items.get(index);
				
				displayTextInView(item.getTitle(),(TextView) rowView.getTag(R.id.search_tilte) );
				displayTextInView(item.getSubtitle(), (TextView) rowView.getTag(R.id.search_subtitle) );
				
				BadgableImageView iv = 	(BadgableImageView) rowView.getTag(R.id.image_view);
				
				String imageUrl = item.getImageUrl();
				
				
				
				
				// Only URLs the item reports as valid get the server prefix. Other URLs are passed
				// to Picasso unchanged.
				if(item.hasValidImageUrl())
				{
					imageUrl = PassportServer.addServerIfNeeded(imageUrl);
				}

				iv.setVisibility(View.VISIBLE);
				// The placeholder and error images depend on the item type. For types other than
				// vault or user, the resource id is 0.
				Picasso.with(BaseApplication.getContext()).load(imageUrl).error(getGetDownloadingImageID(index))
				.placeholder(getGetDownloadingImageID(index)).into(iv);
				
				
				// The badge is shown on items the user cannot edit.
				iv.setShowBadge(!items.get(index).isCanEdit());

				return rowView;
			}
			
			/**
			 * A null string hides the view with GONE. A non-null string sets it back to VISIBLE,
			 * because recycled rows may have been hidden for an earlier item.
			 */
			private void displayTextInView(String display, TextView tv)
			{
				if(display == null)
				{
					tv.setVisibility(View.GONE);
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
					tv.setText(display);
				}
			}
			

			
			
			
			private int getGetDownloadingImageID(int index)
			{
				return "vault".equals(items.get(index).getType()) ? R.drawable.vault_icon
						: "user".equals(items.get(index).getType()) ? R.drawable.missing_userpic
								: 0;
						
			}


		}


	}

}
