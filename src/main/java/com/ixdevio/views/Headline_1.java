/*
 * Headline text view that sets a 9 pt size and a dark gray color in every constructor, replacing
 * any size or color given in XML, and ignores later single-argument setTypeface calls.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class Headline_1 extends TextView {
    public Headline_1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        context.getAssets();
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
        setTextColor(Color.parseColor("#292929"));

    }

    @Override
    public void setTypeface(Typeface tf) {
        // Ignored so the typeface stays unchanged
    }

    public Headline_1(Context context) {
        super(context);
        context.getAssets();
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
        setTextColor(Color.parseColor("#292929"));
    }

    public Headline_1(Context context, AttributeSet attrs) {
        super(context, attrs);
        context.getAssets();
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
        setTextColor(Color.parseColor("#292929"));
        // Only the XML constructor drops font padding, so instances built in code keep the default
        // extra space above and below.
        setIncludeFontPadding(false);
    }
}
