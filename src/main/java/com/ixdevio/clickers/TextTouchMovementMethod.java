/*
 * Tracks touches on a TextView's ClickableBasedSpans so a span can be drawn pressed and is clicked
 * only when the finger lifts on it. onTouchEvent remembers the span hit by ACTION_DOWN and sets
 * its pressed flag. On ACTION_UP it clears the flag and calls onClick only if the release lands on
 * that same span; any action other than down, move or up resets it. getPressedSpan maps each event
 * to a text offset and returns the span there.
 */
package com.ixdevio.clickers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Used over normal LinkMovementMethod to allow highlighting and multi-Spans in TextViews
 */
public class TextTouchMovementMethod extends LinkMovementMethod {

    /**
     * Span hit by the last ACTION_DOWN, or null; cleared on up and on any unhandled action.
     */
    private ClickableBasedSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedSpan = getPressedSpan(widget, buffer, event);
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                            buffer.getSpanEnd(mPressedSpan));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ClickableBasedSpan touchedSpan = getPressedSpan(widget, buffer, event);
                if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                            buffer.getSpanEnd(mPressedSpan));
                    Selection.removeSelection(buffer);

                }
                break;
            case MotionEvent.ACTION_UP:
                touchedSpan = getPressedSpan(widget, buffer, event);
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(false);
                    Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                            buffer.getSpanEnd(mPressedSpan));
                    Selection.removeSelection(buffer);
                    if (mPressedSpan == touchedSpan) {
                        mPressedSpan.onClick(widget);
                    }
                }
                mPressedSpan = null;
                break;
            default:
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(false);
                    Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                            buffer.getSpanEnd(mPressedSpan));
                    Selection.removeSelection(buffer);
                    mPressedSpan = null;
                }
                break;
        }
        // Every event is reported consumed, including touches that hit no span.
        return true;
    }

    private ClickableBasedSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Converts view coordinates to layout coordinates: a touch at x=120 with 20 px total left
        // padding and scrollX 30 gives 120-20+30=130.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();
        x += textView.getScrollX();
        y += textView.getScrollY();
        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        // A zero-length range returns the spans covering that offset. When several overlap, the
        // first in the array wins, and the method returns null when none is found.
        ClickableBasedSpan[] link = spannable.getSpans(off, off, ClickableBasedSpan.class);
        ClickableBasedSpan touchedSpan = null;
        if (link.length > 0) {
            touchedSpan = link[0];
        }
        return touchedSpan;
    }
}
