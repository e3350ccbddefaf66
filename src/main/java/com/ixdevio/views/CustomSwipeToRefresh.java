/*
 * Records the x position at touch-down and, on each move, compares the horizontal distance from it
 * with the system touch slop. Once the slop is exceeded, interception is declined until the next
 * touch-down, and all other events go to the standard swipe-to-refresh handling.
 */
package com.ixdevio.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * If you move sideways, this SwipeRefreshLayout won't intercept touch events.
 * (Start intercepting them if you touch the page and then move it down)
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float mPrevX;
    private int mTouchSlop;

    /**
     * Latches true for the rest of a gesture once sideways travel exceeds the slop, and is reset
     * only on ACTION_DOWN.
     */
    private boolean mDeclined;

    public CustomSwipeToRefresh(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(event).getX();
                mDeclined = false;
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                // The distance is measured from the down position, not the previous move: with a
                // slop of 16, a drift to 20 pixels declines the gesture even if the finger later
                // comes back.
                float xDiff = Math.abs(eventX - mPrevX);

                if (mDeclined || xDiff > mTouchSlop) {
                    mDeclined = true;
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
