/*
 * Vertical stack of three labels for a profile count: a top caption that starts hidden, a middle
 * number and a bottom caption. `setText` fills all three at once.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class ProfileCountButton extends LinearLayout {

    private final TextView topText;
    private final TextView middleText;
    private final TextView bottomText;



    public ProfileCountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_profile_count_button, this, true);
        // Children are found by position, so the layout must hold three `TextView`s in top,
        // middle, bottom order.
        topText = (TextView) getChildAt(0);
        // The top label starts hidden; `setTopText` changes only its text and never shows it.
        hideTopText();
        middleText = (TextView) getChildAt(1);
        bottomText = (TextView) getChildAt(2);
    }

    public void hideTopText() {
        topText.setVisibility(View.GONE);
    }

    public void setTopText(CharSequence text) {
        topText.setText(text);
    }

    public void setMiddleText(CharSequence text) {
        middleText.setText(text);
    }

    public void setBottomText(CharSequence text) {
        bottomText.setText(text);
    }

    public void setText(CharSequence topText, int number, CharSequence bottomText) {
        setTopText(topText);
        // Negative numbers show as zero, so -3 displays "0".
        setMiddleText(Integer.toString(Math.max(0, number)));
        setBottomText(bottomText);
    }

}
