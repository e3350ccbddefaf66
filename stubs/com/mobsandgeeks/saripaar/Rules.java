/*
 * A replacement of Saripaar 1.x (com.mobsandgeeks.saripaar.Rules) written for this project, with
 * only the members the code calls.
 */
package com.mobsandgeeks.saripaar;

import android.widget.TextView;

import java.util.regex.Pattern;

/** Ready-made rules for the text of a TextView (or EditText). */
public class Rules {

    private static String textOf(TextView view, boolean trimInput) {
        String text = view.getText().toString();
        return trimInput ? text.trim() : text;
    }

    /** Fails when the text (trimmed first if trimInput) is empty. */
    public static Rule<TextView> required(String failureMessage, final boolean trimInput) {
        return new Rule<TextView>(failureMessage) {
            @Override
            public boolean isValid(TextView view) {
                return textOf(view, trimInput).length() > 0;
            }
        };
    }

    /** Fails when the whole text (trimmed first if trimInput) does not match the regex. */
    public static Rule<TextView> regex(String failureMessage, String regex, final boolean trimInput) {
        final Pattern pattern = Pattern.compile(regex);
        return new Rule<TextView>(failureMessage) {
            @Override
            public boolean isValid(TextView view) {
                return pattern.matcher(textOf(view, trimInput)).matches();
            }
        };
    }
}
