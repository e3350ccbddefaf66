/*
 * Turns list scroll callbacks into pixel deltas by tracking one child, the middle visible one.
 * Each onScroll compares that child's current top with the top saved last time, reports the
 * difference, and re-syncs to the new middle child. scrolledToPos is the running total of those
 * deltas.
 */
package com.ixdevio.util;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.ixdevio.ixdevio.lib.R;

public class PixelScrollDetector implements AbsListView.OnScrollListener{

	private View mTrackedChild;   // may be null
	private int mTrackedChildPrevPosition;
	private int mTrackedChildPrevTop;
	private final PixelScrollListener listener;
	private float scrolledToPos = 0;
	private Context context;

	public PixelScrollDetector(PixelScrollListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
			if (mTrackedChild == null) {
				syncState(view);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mTrackedChild == null) {
			syncState(view);
		} else {
			// The child must still be attached to this list and at the same adapter position.
			// Otherwise it was recycled, tracking is dropped, and the next call re-syncs without
			// reporting anything.
			boolean childIsSafeToTrack = mTrackedChild.getParent() == view
					&& view.getPositionForView(mTrackedChild) == mTrackedChildPrevPosition;

			if (childIsSafeToTrack) {
				int top = mTrackedChild.getTop();
				float deltaY;

				// Deltas are only added to scrolledToPos when a listener exists.
				if (listener != null) {
					deltaY = top - mTrackedChildPrevTop;
					scrolledToPos += deltaY;
					float threshhold = -1 * context.getResources().getDimension(R.dimen.banner_height);
					
					// Scrolling down the list gives negative deltas. For example, with a 50px
					// banner and scrolledToPos at -120, a +10 move gives -110, which is at or
					// below -50, so 0 is reported. Near the top, the real delta passes through.
					if(deltaY > 0 && scrolledToPos <= threshhold){
						listener.onScroll(view, 0);
					}else{
						listener.onScroll(view, deltaY);
					}
				}
				syncState(view);
			} else {
				mTrackedChild = null;
			}
		}
	}

	private void syncState(AbsListView view) {
		// On an empty list the tracked child stays null.
		if (view.getChildCount() > 0) {
			mTrackedChild = getChildInTheMiddle(view);
			mTrackedChildPrevTop = mTrackedChild.getTop();
			mTrackedChildPrevPosition = view.getPositionForView(mTrackedChild);
		}
	}

	private View getChildInTheMiddle(AbsListView view) {
		// For 5 children this picks index 2.
		return view.getChildAt(view.getChildCount() / 2);
	}

	public interface PixelScrollListener {
		void onScroll(AbsListView view, float deltaY);
	}
	
	public float getScrolledToPosition(){
		return scrolledToPos;
	}
}
