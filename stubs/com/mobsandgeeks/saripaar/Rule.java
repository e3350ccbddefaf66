/*
 * A replacement of Saripaar 1.x (com.mobsandgeeks.saripaar.Rule) written for this project, with
 * only the members the code calls.
 */
package com.mobsandgeeks.saripaar;

/**
 * A check of a view's content, with the message to show when the check fails. The message may
 * be changed by the rule itself while checking.
 */
public abstract class Rule<T> {

    private String failureMessage;

    public Rule(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    /** True when the view's content passes this rule. */
    public abstract boolean isValid(T view);

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }
}
