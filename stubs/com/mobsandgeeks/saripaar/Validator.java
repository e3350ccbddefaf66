/*
 * A replacement of Saripaar 1.x (com.mobsandgeeks.saripaar.Validator) written for this project,
 * with only the members the code calls.
 */
package com.mobsandgeeks.saripaar;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks views against rules, in the order they were put, and tells the listener the outcome:
 * the first rule that fails (with its view), or success when all pass. validateAsync runs the
 * rules on a worker thread (rules may block on the network) and calls the listener on the main
 * thread.
 */
public class Validator {

    /** Told about one validation run. */
    public interface ValidationListener {
        /** Before the rules run, on the calling (main) thread. */
        void preValidation();

        void onSuccess();

        void onFailure(View failedView, Rule<?> failedRule);

        void onValidationCancelled();
    }

    private static class ViewRule {
        final View view;
        final Rule<?> rule;

        ViewRule(View view, Rule<?> rule) {
            this.view = view;
            this.rule = rule;
        }
    }

    private final List<ViewRule> viewRules = new ArrayList<ViewRule>();
    private ValidationListener validationListener;

    /**
     * The controller is the object whose views are validated (an activity); rules are only
     * given by put here, so it is not read.
     */
    public Validator(Object controller) {
    }

    public void setValidationListener(ValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    public void put(View view, Rule<?> rule) {
        viewRules.add(new ViewRule(view, rule));
    }

    /** The first view and rule that fail, or null when all pass. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private ViewRule findFailure() {
        for (ViewRule viewRule : viewRules) {
            if (!((Rule) viewRule.rule).isValid(viewRule.view)) {
                return viewRule;
            }
        }
        return null;
    }

    public void validateAsync() {
        final ValidationListener listener = validationListener;
        listener.preValidation();
        new AsyncTask<Void, Void, ViewRule>() {
            @Override
            protected ViewRule doInBackground(Void... params) {
                return findFailure();
            }

            @Override
            protected void onPostExecute(ViewRule failure) {
                if (failure == null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(failure.view, failure.rule);
                }
            }

            @Override
            protected void onCancelled() {
                listener.onValidationCancelled();
            }
        }.execute();
    }
}
