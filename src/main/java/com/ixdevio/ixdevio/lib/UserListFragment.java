/*
 * Shows a swipe-to-refresh ListView of users whose rows come from a PageableList of uuids.
 * onCreateView wires up the swiper and the list. Once users is set, startPaging wraps a
 * UserListAdapter in UserListAdapterPaging and attaches it. A swipe calls pagingAdapter.refresh,
 * which calls rOnRefreshFinished when the new first page arrives. The item adapter shows no rows
 * until the first page has arrived, then one row per user, or a single "none" row if the list is
 * empty.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.views.UserListItemView;

/***
 * Fragment showing a pageable, pull-to-refresh list of users.
 */
public class UserListFragment extends PodHomeScreenFragment {

	/**
	 * Shared with the paging adapter, which appends uuids to it while the item adapter reads them;
	 * it must be set before startPaging, which calls users.getUrl().
	 */
	protected PageableList users = null;
	/**
	 * Null until startPaging runs; a swipe before that does nothing, and the spinner is not
	 * started.
	 */
	UserListAdapterPaging pagingAdapter = null;
	View footerView = null;
	private SwipeRefreshLayout swiper = null;
	private ListView list = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.node_list_layout, container, false);
		swiper = (SwipeRefreshLayout) view.findViewById(R.id.nll_swiper);
		swiper.setColorSchemeResources(R.color.light_gray);
		swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (pagingAdapter != null) {
					swiper.setRefreshing(true);
					pagingAdapter.refresh(UserListFragment.this);
					// Host activities that implement RefreshListener are told about every
					// pull-to-refresh, after the reload has been queued.
					if (getActivity() instanceof RefreshListener) {
						((RefreshListener) getActivity()).fragmentRefreshed(UserListFragment.this);
					}
				}
			}
		});
		list = (ListView) swiper.findViewById(R.id.nll_list);
		list.setFooterDividersEnabled(false);
		list.setHeaderDividersEnabled(false);
		list.setDivider(null);
		list.setDividerHeight(0);

		if (getActivity() instanceof PodHomeScreenActivity) {
			setupListView(list);
		}
		return view;
	}

	/**
	 * Called by the paging adapter when a refreshed first page arrives; it hides the swipe spinner
	 * and clears the inherited footerSizeCalculated flag.
	 */
	public void rOnRefreshFinished() {
		swiper.setRefreshing(false);
		footerSizeCalculated = false;
	}

	/**
	 * acceptHeader selects the response format for every page. If onCreateView has not run yet,
	 * list is null and the adapter is not attached here.
	 */
	protected void startPaging(String acceptHeader) {
		UserListAdapter itemAdapter = new UserListAdapter();
		pagingAdapter = new UserListAdapterPaging(itemAdapter, users, acceptHeader);
		if (users.getUrl() == null) {
			// nothing to page from: stop appending and show the list as already loaded
			pagingAdapter.stopAppending();
			itemAdapter.setGotFirstPage();
		}
		if (list != null) {
			list.setAdapter(pagingAdapter);
		}
	}

	public void handleUserExit() {
		// Empties the shared list without notifying either adapter.
		users.clear();
	}

	/**
	 * Before setGotFirstPage the count is 0, so only the endless adapter's pending row is visible.
	 * After it, there is one row per uuid, or a single placeholder row when the list is empty.
	 */
	class UserListAdapter extends BaseAdapter {
		private boolean gotFirstPage = false;

		public void setGotFirstPage() {
			gotFirstPage = true;
		}

		@Override
		public int getCount() {
			if (gotFirstPage) {
				// For example, a first page with 0 users gives a count of 1 and view type 1 (the
				// "none" row); a page with 3 users gives 3 user rows of type 0.
				return ((users == null || users.size() == 0) ? 1 : users.size());
			} else {
				return 0;
			}

		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through getItem or getItemId; getView reads users directly by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 1) {
				return getEmptyView(position, convertView, parent);
			} else {
				return getUserRowView(position, convertView, parent);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The type depends only on whether the list is empty, so every position shares one
			// type; the two types keep placeholder views and user rows in separate recycling
			// pools.
			if (users == null || users.size() == 0) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			// The text is set only when the view is inflated, because a recycled placeholder
			// already carries it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.footer_empty, null, false);
				convertView.setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.empty_text_sting)).setText(R.string.none);
			}
			return convertView;
		}

		private View getUserRowView(int position, View convertView, ViewGroup parent) {
			// The ListView recycles only views of the same type here, so a non-null convertView is
			// a UserListItemView that was built earlier.
			UserListItemView usersListItemView = (UserListItemView) convertView;
			if (usersListItemView == null) {
				usersListItemView = new UserListItemView(getActivity());
			}
			usersListItemView.setUser(users.get(position));
			return usersListItemView;
		}

	}

}
