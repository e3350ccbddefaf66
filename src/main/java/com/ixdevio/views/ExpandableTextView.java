/*
 * Switches a text view between a contracted line limit and a large one, optionally on tap, and
 * tracks which state it is in. setViewToHide attaches a layout listener that combines the last
 * line's ellipsis count with that state to show or hide a companion view.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class ExpandableTextView extends TextView {
    /**
     * Read from the contractedLineNumber attribute with a default of 3; the one-argument
     * constructor leaves it at 0 until setContractedLineNumber is called.
     */
    private int contractedLineNumber;
    /**
     * Changed only by expandText and shrinkText; setting max lines directly does not update it.
     */
    private boolean expanded = false;
    private View viewToHide = null;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        contractedLineNumber = a.getInteger(R.styleable.ExpandableTextView_contractedLineNumber, 3);
        a.recycle();
    }

    public void setContractedLineNumber (int lines) {
        contractedLineNumber = lines;
    }

    /**
     * Passing false removes any click listener, including one set elsewhere.
     */
    public void setIsClickable (boolean isClickable) {
        if (isClickable) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpanded();
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

    /**
     * Auto hides a view if the text view is not cut off
     */
    public void setViewToHide (View view) {

        viewToHide = view;

        // A null view adds no listener. The listener is never removed, so it runs on every layout
        // pass, and each call adds another.
        if (viewToHide != null)
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Layout layout = getLayout();

                if (layout != null ) {
                    int lines = layout.getLineCount();
                    // The companion is hidden only when the last line is not ellipsized and the
                    // text is contracted. When the layout has no lines, it is hidden while
                    // contracted and left as it is while expanded.
                    if (lines > 0)
                        if (layout.getEllipsisCount(lines-1) == 0 && !isExpanded())
                            viewToHide.setVisibility(View.GONE);
                        else
                            viewToHide.setVisibility(View.VISIBLE);
                    else if (!isExpanded()) {
                        viewToHide.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expandText() {
        // Raises the line cap to 5000 and marks the view expanded, the state the layout listener
        // checks.
        setMaxLines(5000);
        expanded = true;
    }

    public void shrinkText() {
        setMaxLines(this.contractedLineNumber);
        expanded = false;
    }

    public void toggleExpanded() {
        if (expanded) {
            shrinkText();
        }
        else {
            expandText();
        }
    }
}
