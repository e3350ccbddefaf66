/*
 * A replacement of SlidingMenu (com.slidingmenu.lib.SlidingMenu) written for this project, with
 * only the members the code calls.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu lying behind the activity's content. attachToActivity moves the content into this view
 * (above the menu) and puts this view in its place. Showing the menu slides the content aside
 * by the menu's width; showing the content slides it back. While the menu shows, a tap on the
 * content that is still visible closes the menu; with TOUCHMODE_MARGIN a drag starting at the
 * left edge of the content opens it.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu is on the left of the content. */
    public static final int LEFT = 0;

    /** A drag from the edge of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;

    /** The activity's content view (below the window decor's title) slides. */
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_DURATION = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int edgeMargin;
    private final int touchSlop;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    /** A fixed width of the menu; when not set (-1) the menu is the width less behindOffset. */
    private int behindWidth = -1;
    private int behindOffset = 0;
    private boolean menuShowing = false;
    private boolean animating = false;
    private OnOpenListener openListener = null;
    private OnCloseListener closeListener = null;

    private boolean tracking = false;
    private boolean dragging = false;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /**
     * Takes the views of the activity's content frame into this view, above the menu, and puts
     * this view into the frame. A menu attached before to the same content is replaced: its
     * content is taken over and it is dropped.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            if (child instanceof SlidingMenu) {
                FrameLayout oldAbove = ((SlidingMenu) child).above;
                while (oldAbove.getChildCount() > 0) {
                    View content = oldAbove.getChildAt(0);
                    oldAbove.removeViewAt(0);
                    above.addView(content);
                }
            } else {
                above.addView(child);
            }
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        requestLayout();
    }

    /** The menu leaves this much of the content visible when open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = (int) getContext().getResources().getDimension(resId);
        behindWidth = -1;
        requestLayout();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        if (openListener != null) {
            openListener.onOpen();
        }
        slideAbove(animate);
    }

    public void showContent(boolean animate) {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        if (closeListener != null) {
            closeListener.onClose();
        }
        slideAbove(animate);
    }

    private int menuWidth() {
        if (behindWidth >= 0) {
            return behindWidth;
        }
        return Math.max(0, getMeasuredWidth() - behindOffset);
    }

    private float targetTranslation() {
        return menuShowing ? menuWidth() : 0;
    }

    private void slideAbove(boolean animate) {
        above.animate().cancel();
        if (animate) {
            animating = true;
            above.animate().translationX(targetTranslation()).setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            settle();
                        }
                    });
        } else {
            above.setTranslationX(targetTranslation());
            settle();
        }
    }

    /** Once the content is back in place the menu is hidden, so it can't be seen through it. */
    private void settle() {
        animating = false;
        if (!menuShowing) {
            behind.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        behind.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The menu width may only be known now (first layout, rotation).
        if (!animating) {
            above.setTranslationX(targetTranslation());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                if (menuShowing) {
                    // A touch on the visible part of the content belongs to the menu's closing.
                    tracking = downX >= above.getTranslationX();
                } else {
                    tracking = touchModeAbove == TOUCHMODE_MARGIN && mode == LEFT
                            && downX <= edgeMargin;
                }
                return menuShowing && tracking;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !menuShowing) {
                    float dx = event.getX() - downX;
                    if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                        dragging = true;
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!menuShowing && !dragging && event.getX() - downX > touchSlop) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                tracking = false;
                if (menuShowing) {
                    showContent(true);
                } else if (dragging) {
                    showMenu(true);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                return true;
        }
        return true;
    }
}
