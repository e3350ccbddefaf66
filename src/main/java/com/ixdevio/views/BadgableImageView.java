/*
 * Draws an image view and, when the badge flag is on, paints a badge drawable in its bottom-right
 * corner on top of the image. Both setters invalidate the view so the next draw reflects the
 * change.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdevio.ixdevio.lib.R;

public class BadgableImageView extends ImageView {

    private boolean showBadge = false;
    private int badgeImageResID = R.drawable.locked_big;
    /**
     * The two-argument constructor adds this to the right and bottom padding; at 0 the padding
     * stays as set.
     */
    private static final int offset = 0;

    public BadgableImageView(Context context) {
        this(context, null);
    }

    public BadgableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Extra right and bottom padding for the badge
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + offset, getPaddingBottom() + offset);
    }

    public BadgableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
        invalidate();
    }

    public void setBadgeImageResID(int badgeImageResID) {
        this.badgeImageResID = badgeImageResID;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showBadge) {
            // The badge is loaded from resources on each draw and sized to its intrinsic
            // dimensions. For example, a 24×24 badge on a 100×80 view gets bounds from 76,56 to
            // 100,80.
            Drawable badge = getContext().getResources().getDrawable(badgeImageResID);

            int height = badge.getIntrinsicHeight();
            int width = badge.getIntrinsicWidth();
            badge.setBounds(getWidth() - width, getHeight() - height, getWidth(), getHeight());

            badge.draw(canvas);
        }
    }
}
