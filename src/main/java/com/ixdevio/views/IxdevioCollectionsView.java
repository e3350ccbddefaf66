/*
 * Lists one IxdevioCollectionView per collection inside a swipe-to-refresh container, with a
 * dismissible banner above the list. setCollections stores the list and then works in two steps:
 * makeChildrenViews grows the pool of child views, and displayData binds each visible child in
 * order and hides any spare ones. A pull to refresh goes to the registered controller, and the
 * spinner keeps running until viewRefreshed is called. The collection and grid controllers must be
 * set before setCollections, because they are handed to children only when those children are
 * created.
 */
package com.ixdevio.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;

import java.util.List;

/**
 * Shows one IxdevioCollectionView per collection inside a swipe-to-refresh container. Child views
 * are reused across setCollections calls and are only ever added, never removed.
 */
public class IxdevioCollectionsView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Refresh callback. When a controller is set, the spinner is only stopped by a later call to
	 * viewRefreshed.
	 */
	public static interface IxdevioCollectionsViewController {
		public void refeshView();
	}
	private List<IxdevioCollection<?>>	collections = null;
	private IxdevioCollectionsViewController	controller = null;
	/**
	 * Passed to each child only when that child is created, so changing it later does not reach
	 * existing children.
	 */
	private IxdevioCollectionView.IxdevioCollectionViewController 	rcController = null;
	private PodGridItemView.PodGridItemViewController	giController = null;
	/**
	 * Add-pod hint of the first child created by the latest setCollections call. It stays null
	 * when that call only reused existing children.
	 */
	private View hintView = null;
	private ViewGroup collectionsVG = null;
	private SwipeRefreshLayout			refresher = null;

	public IxdevioCollectionsView(Context context) {
		this(context, null);
	}
	
	public IxdevioCollectionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view is what lets the findViewById calls below find the banner, swiper
		// and collections group.
		li.inflate(R.layout.view_ixdevio_collections, this, true);
        final View banner = findViewById(R.id.banner);

        // The banner shows unless a persisted flag records an earlier dismissal.
        if (!PersistedData.makePersistedData().getBannerDismissed()) {
            banner.setVisibility(View.VISIBLE);
            banner.findViewById(R.id.goAwayButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.setVisibility(View.GONE);
                    // The dismissal is persisted, so views built later hide the banner from the
                    // start.
                    PersistedData.makePersistedData().putBannerDismissed(true).commit();
                }
            });
        }
        else {
            banner.setVisibility(View.GONE);
        }

        refresher = (SwipeRefreshLayout) findViewById(R.id.nll_swiper);
		refresher.setColorSchemeResources(R.color.light_gray);
		refresher.setOnRefreshListener(this);
		collectionsVG = (ViewGroup)findViewById(R.id.rcs_collections);
	}
	
	@Override
	public void onRefresh() {
		// Without a controller nothing will reload, so the spinner is stopped at once rather than
		// left running.
		if (controller != null) {
			controller.refeshView();
		}
		else {
			refresher.setRefreshing(false);
		}
	}

	public void viewRefreshed() {
		refresher.setRefreshing(false);
	}
	
	public void setCollections(List<IxdevioCollection<?>> collections) {
		this.collections = collections;
		// Reset so that only a child created by this call can supply the hint.
		hintView = null;
		makeChildrenViews();
		displayData();
	}
	
	public void setController(IxdevioCollectionsViewController controller) {
		this.controller = controller;
	}

	public void setCollectionController(IxdevioCollectionView.IxdevioCollectionViewController controller) {
		this.rcController = controller;
	}
	
	public void setGridViewController(PodGridItemView.PodGridItemViewController controller) {
		this.giController = controller;
	}
	
	public View getAddPodHintView() {
		return hintView;
	}

	private void makeChildrenViews() {
		if (collections != null) {
			int numCurrentViews = collectionsVG.getChildCount();
			int numRequiredViews = collections.size();
			// Zero or negative means enough children already exist. For example, 3 children and 5
			// collections creates 2 views, while 5 children and 3 collections creates none.
			int numViewsToMake = numRequiredViews - numCurrentViews;
			IxdevioCollectionView view = null;
			if (numViewsToMake > 0) {
				for (int i = 0; i < numViewsToMake; i++) {
					view = new IxdevioCollectionView(getContext());
					view.setController(rcController);
					view.setGridViewController(giController);
					collectionsVG.addView(view);
					if (hintView == null) {
						hintView = view.getAddPodHintView();
					}
				}
				// The loop ran at least once here, so view is the newest child and gets the large
				// bottom margin. A child that was last after an earlier call keeps its margin.
				if (view != null) {
					// Only do this for the last view added.
                    int margin = (int)getResources().getDimension(R.dimen.large_standard_margin);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, 0, 0, margin);
					view.setLayoutParams(llp);
				}
			}
		}
	}
	
	private void displayData(){
		if (collections != null) {
			int count = 0;
			for (IxdevioCollection<?> collection : collections) {
				// makeChildrenViews has ensured at least as many children as collections, so every
				// index up to collections.size() - 1 exists.
				IxdevioCollectionView view = (IxdevioCollectionView)collectionsVG.getChildAt(count++);
				view.setVisibility(View.VISIBLE);
				// Every divider is switched on first, then the last bound child's divider is
				// hidden below, so dividers appear only between collections.
				view.findViewById(R.id.collection_divider).setVisibility(View.VISIBLE);
				view.setCollection(collection);
			}
			if (count > 0) {
				collectionsVG.getChildAt(count - 1).findViewById(R.id.collection_divider).setVisibility(View.GONE);
			}
			// Spare children left over from a longer earlier list are hidden. For example, with 5
			// children and 3 collections, indices 3 and 4 are hidden.
			for (int i = count; i < collectionsVG.getChildCount(); i++) {
				collectionsVG.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

}
