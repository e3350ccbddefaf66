/*
 * Loads a user list page by page from the API into a shared PageableList. Each request fetches the
 * list's current URL, stores every returned user's JSON in UserStore, appends the uuid to the list
 * and records next_page_url as the next URL. The endless adapter shows a progress-bar row while a
 * page is pending and calls cacheInBackground to ask for more; the response then either signals
 * onDataReady or stops appending. refresh empties the list, fetches the first page again and, once
 * it arrives, tells the fragment through a weak reference to hide its spinner.
 */
package com.ixdevio.ixdevio.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endless adapter that pages user uuids into a {@link PageableList} from the API.
 */
class UserListAdapterPaging extends EndlessAdapter {

	/**
	 * Set only when the wrapped adapter is the fragment's UserListAdapter, so responses can mark
	 * the first page as received; stays null for any other adapter.
	 */
	UserListFragment.UserListAdapter adapter = null;
	public static String ACCEPT_HEADER_FOLLOWERS = "application/vnd.ixdevio-followers+json;v=2, application/vnd.ixdevio-errors+json";
	public static String ACCEPT_HEADER_LIKERS = "application/vnd.ixdevio-liked-node+json;v=1, application/vnd.ixdevio-errors+json";

	/**
	 * Sent as the Accept header on every page request; the constructor overwrites it, normally
	 * with one of the two constants above.
	 */
	String acceptHeader = ACCEPT_HEADER_FOLLOWERS;
	private EmptyListHandler elh = null;
	private final PageableList list;
	/**
	 * Non-null only while a pull-to-refresh waits for its first page, which makes onResponse take
	 * the refresh branch instead of the append branch.
	 */
	private WeakReference<UserListFragment> refresher = null;

	public UserListAdapterPaging(BaseAdapter wrapped, PageableList list, String acceptHeader) {
		super(wrapped);
		if (wrapped instanceof UserListFragment.UserListAdapter)
			this.adapter = (UserListFragment.UserListAdapter) wrapped;
		this.list = list;
		this.acceptHeader = acceptHeader;
		// With background loading off, cacheInBackground runs on the calling thread; it only
		// queues a Volley request, and completion is signalled later from the response listener.
		setRunInBackground(false);
	}

	public interface EmptyListHandler {
		public void listIsEmpty();
	}

	public UserListAdapterPaging setEmptyListHandle(EmptyListHandler elh) {
		this.elh = elh;
		return this;
	}

	/**
	 * Stops the pending row and empties the list before fetching, so the refreshed first page
	 * replaces the old rows instead of being appended to them.
	 */
	public void refresh(UserListFragment refresh) {
		stopAppending();
		list.clear();
		notifyDataSetChanged();
		this.refresher = new WeakReference<UserListFragment>(refresh);
		getNextPage();
	}

	public void reset(WeakReference<PullToRefreshBase<?>> refreshables) {
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// Returns at once, before the page arrives; appendCachedData stays empty because
		// onResponse adds the rows to the shared list itself.
		getNextPage();
		return true;
	}

	@Override
	protected void appendCachedData() {
	}

	@Override
	public int getCount() {
		// If the handler is set, it fires whenever the list view asks for the count while the
		// count is zero, so it may run many times.
		int count = super.getCount();
		if ((count == 0) && (elh != null)) {
			elh.listIsEmpty();
		}
		return count;
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		ProgressBar view = new ProgressBar(parent.getContext());
		return view;
	}

	private void getNextPage() {

		// A null URL means there is no page left to fetch: release the pending state and stop
		// asking.
		if (list.getUrl() == null) {
			onDataReady();
			stopAppending();
		} else {
			ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(list.getUrl())
					.setResponceListner(new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							String nextUrl = null;
							try {
								// A missing next_page_url leaves nextUrl null, which ends paging
								// below; a JSONException keeps the users already added and nextUrl
								// as far as it was read.
								nextUrl = JsonUtils.getStringIfExists(response, "next_page_url");
								JSONArray array = response.getJSONArray("users");
								for (int i = 0; i < array.length(); i++) {
									JSONObject nodeJsonObject = array.getJSONObject(i);
									// The full user JSON goes to the shared UserStore keyed by
									// uuid, while the list itself holds only the uuid.
									UserStore.getInstance().addOrUpdateFromJson(nodeJsonObject.getString("uuid"), nodeJsonObject);
									list.add(nodeJsonObject.getString("uuid"));
								}
							} catch (JSONException e) {
							}
							list.setNextPageUrl(nextUrl);

							if (adapter != null) {
								// Until this is called the item adapter reports zero rows, so this
								// is what makes the rows or the empty placeholder appear.
								adapter.setGotFirstPage();
							}
							// a pull-to-refresh is in progress: finish it and resume paging if there is more
							if (refresher != null && refresher.get() != null) {
								// refresh called stopAppending, so paging is restarted only when
								// another page exists; clearing refresher sends later responses
								// down the append branch.
								notifyDataSetChanged();
								refresher.get().rOnRefreshFinished();
								refresher = null;
								if (nextUrl != null)
									restartAppending();
							} else {
								// onDataReady lets the endless adapter drop the pending row and
								// show the new rows; with no next URL it is kept from asking
								// again.
								onDataReady();
								if (nextUrl == null) {
									stopAppending();
								}
							}
						}
					}).setAcceptHeader(acceptHeader);
			// The request runs asynchronously on the shared Volley queue, and the listener runs
			// later on the main thread.
			VolleyBall.getInstance().getQueue().add(builder.build());
		}
	}

}
