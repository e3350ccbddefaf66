/*
 * Gives a TextView a fixed 7pt text size and a fixed color in every constructor. Only the
 * two-argument constructor, which XML inflation uses, also turns off font padding.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class Title extends TextView {
    public Title(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set after super, so these values override any size or color given in XML attributes.
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
        this.setTextColor(Color.parseColor("#292929"));
    }

    public Title(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
        this.setTextColor(Color.parseColor("#292929"));
    }

    public Title(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
        this.setTextColor(Color.parseColor("#292929"));
        setIncludeFontPadding(false);
    }
}
