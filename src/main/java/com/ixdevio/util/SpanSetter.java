package com.ixdevio.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Helpers that put styles (colours, sizes, clickable spans) on parts of a text.
 */
public class SpanSetter {

    /**
     * Appends text to the builder and sets every given span over the appended part only.
     */
    public static void appendWithSpan(SpannableStringBuilder builder, CharSequence text, Object... spans) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        // An exclusive span cannot be empty, so empty text gets no span.
        if (end > start) {
            for (Object span : spans) {
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Sets the spans on the text between the first two occurrences of token and removes both
     * tokens, e.g. "##name## body" with token "##" gives "name body" with "name" spanned. Text
     * without two tokens is returned unchanged.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... spans) {
        String plain = text.toString();
        int tokenLength = token.length();
        int start = plain.indexOf(token);
        if (start < 0) {
            return text;
        }
        int end = plain.indexOf(token, start + tokenLength);
        if (end < 0) {
            return text;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Nothing between the tokens (e.g. "#### body") leaves nothing to span.
        if (end > start + tokenLength) {
            for (CharacterStyle span : spans) {
                builder.setSpan(span, start + tokenLength, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The closing token goes first, so the start offset stays valid.
        builder.delete(end, end + tokenLength);
        builder.delete(start, start + tokenLength);
        return builder;
    }

    /**
     * Returns the text with the span set over all of it.
     */
    public static CharSequence setSpanOnString(CharSequence text, CharacterStyle span) {
        SpannableString spannable = new SpannableString(text);
        if (spannable.length() > 0) {
            spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
