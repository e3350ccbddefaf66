/*
 * Limits a linear layout to the combined width of a configured number of equal buttons, and its
 * height to one button's share of that width. It does this by shrinking the measure specs before
 * the normal linear layout measure runs.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdevio.ixdevio.lib.R;

public class BoundedLinearLayout extends LinearLayout {
    /**
     * Both come from the BoundedView attributes and default to 0; the one-argument constructor
     * always sets 0.
     */
    private final int buttonWidth;
    private final int numberOfButtons;

    public BoundedLinearLayout(Context context) {
        super(context);

        buttonWidth = 0;
        numberOfButtons = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);

        buttonWidth =  attributes.getDimensionPixelSize(R.styleable.BoundedView_bounded_button_size, 0);
        numberOfButtons =  attributes.getInt(R.styleable.BoundedView_bounded_number_of_buttons, 0);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With 48-pixel buttons and 4 of them the cap is 192, so a 300-pixel spec becomes 192 and
        // keeps its mode. With no buttons the cap is 0, and any positive width shrinks to 0.
        int desiredWidth = Math.min(measuredWidth, buttonWidth * numberOfButtons);

        if (desiredWidth < measuredWidth) {
            //Override the width at this point
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureMode);
        }

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Height is capped at the width per button, 192 / 4 = 48 in the example; the zero check
        // avoids dividing by zero.
        int desiredHeight = numberOfButtons == 0
                ? measuredHeight
                : Math.min(measuredHeight, desiredWidth / numberOfButtons);

        if (desiredHeight < measuredHeight) {
            //Override the height
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
