/*
 * Keeps a checked flag and shows it through drawable state: setChecked and toggle call
 * refreshDrawableState only when the flag changes, and onCreateDrawableState then adds
 * state_checked while the flag is set.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can be checked. The checked state is part of its drawable state
 * (state_checked), so its background and children with duplicateParentState can show it.
 */
public class CheckableRelativeView extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked = false;

    public CheckableRelativeView(Context context) {
        super(context);
    }

    public CheckableRelativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Equal values return early, so repeated calls cause no drawable refresh.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so mergeDrawableStates has room for state_checked; it fills
        // the slot the parent's states leave unused.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
