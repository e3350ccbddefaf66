/*
 * Text span that forwards clicks to a View.OnClickListener and draws its text without an
 * underline, optionally fake-bold. The colour is either one the caller set or a grey pair chosen
 * by the pressed flag.
 */
package com.ixdevio.clickers;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableBasedSpan extends ClickableSpan {

    private final View.OnClickListener clickable;
    private boolean isBold = false;
    private int color = 0;
    private boolean customColorSet = false;
    private boolean pressed = false;

    public ClickableBasedSpan(View.OnClickListener clickable) {
        this.clickable = clickable;
    }

    @Override
    public void onClick(View widget) {
        clickable.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setFakeBoldText(isBold);
        // super sets the link colour first, so a custom colour of 0 leaves the span in the link
        // colour. Without a custom colour, the pressed flag picks the lighter grey.
        if (customColorSet) {
            if (color != 0)
                ds.setColor(color);
        } else {
            if (pressed) {
                ds.setColor(Color.parseColor("#B8B8B8"));
            } else {
                ds.setColor(Color.parseColor("#292929"));
            }
        }
    }

    public ClickableBasedSpan setBold(boolean isBold) {
        this.isBold = isBold;
        return this;
    }

    public ClickableBasedSpan setColor(int color) {
        this.color = color;
        this.customColorSet = true;
        return this;
    }

    /**
     * Only records state; the new colour shows on the next updateDrawState call.
     */
    public void setPressed(boolean isPressed) {
        this.pressed = isPressed;
    }
}
