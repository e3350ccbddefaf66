/*
 * Binds validation to one text field and a separate message view. Rules added through addRule run
 * in order when the field loses focus or when validate is called, and the first failure is shown
 * through setError. Once all of those pass, an optional AsyncFocusChangeRule runs on a background
 * thread, and its outcome is shown through setError or setSuccess on the main thread. Any edit to
 * the field hides a shown message. The newStyle flag chooses between changing only the message
 * view and also swapping the field's background.
 */
package com.ixdevio.text_validation;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to add validation to the new bottom message type layout.
 * 
 * Any rules that are added are checked in order, and the first to fail is displayed (as in Saripaar).
 * Added AsycnFocusChecks are checked once all listed rules are verified valid (also replicates Saripaar work flow).
 */
public class ErrorWrapper {
    private final TextView view;
    private final TextView errorView;
    private final boolean trim;
    private final boolean newStyle;
    /**
     * Null until setAsyncFocusChangeRule is called; the focus listener reads it at each focus
     * loss, so it can be set after construction.
     */
    private AsyncFocusChangeRule asyncFocusChangeRule = null;
    private List<Rule<TextView>> rules = new ArrayList<Rule<TextView>>();
    /**
     * True while a message, either error or success, is visible; it lets the text watcher skip
     * clearError when nothing is shown.
     */
    private boolean errorWasSet = false;


    public ErrorWrapper(TextView inView, TextView inErrorView, boolean trim, boolean newStryle) {
        view = inView;
        errorView = inErrorView;
        this.trim = trim;
        this.newStyle = newStryle;

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // validate runs first, so the background rule is only reached when focus is
                // leaving the field and every synchronous rule passes.
                if (!hasFocus && validate() && asyncFocusChangeRule != null) {
                    new AsyncTask<Void, Void, Void>() {
                        boolean valid;
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the main thread because the rule may block on a network
                            // call, as the rules from UniquenessRules do.
                            valid = asyncFocusChangeRule.getRule().isValid(view);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (!valid) {
                                // UniquenessRules sets this exact message when its check throws,
                                // so the failure is reported as a network error with a toast
                                // instead of as a field message.
                                if ("Unknown error".equals(asyncFocusChangeRule.getRule().getFailureMessage())) {
                                    Toast.makeText(BaseApplication.getContext(), "Unable to create user.\nPlease try again later.", Toast.LENGTH_LONG).show();
                                    setError("Network error");
                                } else {
                                    setError(asyncFocusChangeRule.getRule().getFailureMessage());
                                }
                            } else {
                                setSuccess(asyncFocusChangeRule.getSuccessMsg());
                            }
                        }
                    }.execute();
                }
            }
        });

        view.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the message after any edit, including the setText that validate does when
                // trimming.
                if (errorWasSet) {
                    clearError();
                }
            }
        });
    }


    public void setAsyncFocusChangeRule(AsyncFocusChangeRule asyncFocusChangeRule) {
        this.asyncFocusChangeRule = asyncFocusChangeRule;
    }


    public void addRule(Rule<TextView> rule) {
        rules.add(rule);
    }

    public void setSuccess(String msg){
        if(newStyle) {
            // Marked as set so that the next edit hides the success message too.
            errorWasSet = true;
            errorView.setText(msg);
            errorView.setTextColor(Color.parseColor("#FF61AE23"));
            errorView.setVisibility(View.VISIBLE);
        } else {
            // Setting a background resource can replace the view's padding with the drawable's, so
            // the left padding is read first and reapplied; the other sides become zero.
            int pL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_available_username);
            view.setPadding(pL, 0, 0, 0);
            errorWasSet = true;
            errorView.setText(msg);
            errorView.setTextColor(Color.parseColor("#FF61AE23"));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void setError(String errMsg){
        if(newStyle) {
            errorWasSet = true;
            errorView.setText(errMsg);
            errorView.setTextColor(Color.parseColor("#000000"));
            errorView.setVisibility(View.VISIBLE);
        } else {
            int pL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_error);
            view.setPadding(pL, 0, 0, 0);
            errorWasSet = true;
            errorView.setText(errMsg);
            errorView.setTextColor(Color.parseColor("#000000"));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void clearError(){
        if(newStyle) {
            errorView.setVisibility(View.GONE);
            errorWasSet = false;
        } else {
            int pL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_normal);
            view.setPadding(pL, 0, 0, 0);
            errorView.setVisibility(View.GONE);
            errorWasSet = false;
        }
    }

    public boolean validate() {
        if (trim) {
            String trimedString = view.getText().toString().trim();
            // Writing the trimmed text back fires the text watcher, which hides any earlier
            // message before the rules run again.
            view.setText(trimedString);
        }

        // Stops at the first failing rule so only its message is shown; with no rules added,
        // validation passes.
        for (Rule<TextView> rule : rules) {
            if (!rule.isValid(view)) {
                setError(rule.getFailureMessage());
                return false;
            }
        }

        return true; //all rules pass
    }

}
