/*
 * A replacement of Android-PullToRefresh (com.handmark.pulltorefresh.library) written for this
 * project, with only the members the code calls (including the project's own additions
 * setActivity and ReturnTranslationValue).
 */
package com.handmark.pulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout holding a header above a refreshable view. Dragging down while the
 * refreshable view is at its top grows the header; releasing it past the threshold starts a
 * refresh and calls the OnRefreshListener. onRefreshComplete closes the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told about the refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told how far the content is pulled down, as a scroll value: minus the header height (0 when
     * the header is closed).
     */
    public interface ReturnTranslationValue {
        void returnTranslationValue(int value);
    }

    private static final float FRICTION = 2.0f;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private final T refreshableView;
    private final FrameLayout header;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final int refreshThreshold;
    private final int touchSlop;

    private OnRefreshListener<T> onRefreshListener = null;
    private ReturnTranslationValue translationListener = null;

    private int state = STATE_RESET;
    private boolean isBeingDragged = false;
    private float initialY;
    private float initialX;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        refreshThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                context.getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The header's content sits at its bottom, so growing the header reveals it from below.
        header = new FrameLayout(context);
        LinearLayout headerContent = new LinearLayout(context);
        headerContent.setOrientation(HORIZONTAL);
        headerContent.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        headerContent.addView(headerProgress, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        headerText = new TextView(context);
        headerText.setPadding(refreshThreshold / 4, 0, 0, 0);
        headerContent.addView(headerText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(headerContent, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                refreshThreshold, Gravity.BOTTOM));
        addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** Makes the view that is pulled (a ListView for PullToRefreshListView). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** The activity is told the pull distance when it implements ReturnTranslationValue. */
    public void setActivity(Activity activity) {
        if (activity instanceof ReturnTranslationValue) {
            translationListener = (ReturnTranslationValue) activity;
        } else {
            translationListener = null;
        }
    }

    /** Ends a refresh (or an unfinished pull): the header closes. */
    public final void onRefreshComplete() {
        // The header closes at once here, while the library's onRefreshComplete scrolls it back
        // with an animation.
        isBeingDragged = false;
        setState(STATE_RESET);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && isReadyForPull()) {
                    float dy = event.getY() - initialY;
                    float dx = event.getX() - initialX;
                    if (dy > touchSlop && dy > Math.abs(dx)) {
                        isBeingDragged = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    initialX = event.getX();
                    initialY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && isReadyForPull() && event.getY() - initialY > touchSlop) {
                    isBeingDragged = true;
                }
                if (isBeingDragged) {
                    int pull = Math.round(Math.max(0, event.getY() - initialY) / FRICTION);
                    pull = Math.min(pull, refreshThreshold * 2);
                    setHeaderHeight(pull);
                    setState(pull >= refreshThreshold ? STATE_RELEASE_TO_REFRESH
                            : (pull > 0 ? STATE_PULLING : STATE_RESET));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        startRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    private void startRefreshing() {
        // The header jumps straight to the threshold height, while the library scrolls to its
        // refreshing position with an animation.
        setState(STATE_REFRESHING);
        setHeaderHeight(refreshThreshold);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_PULLING:
                headerText.setText("Pull to refresh\u2026");
                headerProgress.setVisibility(View.GONE);
                break;
            case STATE_RELEASE_TO_REFRESH:
                headerText.setText("Release to refresh\u2026");
                headerProgress.setVisibility(View.GONE);
                break;
            case STATE_REFRESHING:
                headerText.setText("Loading\u2026");
                headerProgress.setVisibility(View.VISIBLE);
                break;
            default:
                headerText.setText("");
                headerProgress.setVisibility(View.GONE);
                break;
        }
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            header.setLayoutParams(params);
            if (translationListener != null) {
                translationListener.returnTranslationValue(-height);
            }
        }
    }
}
