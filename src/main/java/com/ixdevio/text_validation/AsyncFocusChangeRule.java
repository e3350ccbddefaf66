/*
 * Pairs a Saripaar rule that is checked off the main thread with the message ErrorWrapper shows
 * through setSuccess when that rule passes.
 */
package com.ixdevio.text_validation;

import android.widget.TextView;

import com.mobsandgeeks.saripaar.Rule;

public class AsyncFocusChangeRule{
	private final Rule<TextView> rule;
	private final String successMsg;
	
	public AsyncFocusChangeRule(Rule<TextView> asyncFocusChangeRule, String successMsg) {
		rule = asyncFocusChangeRule;
		this.successMsg = successMsg;
	}

	public Rule<TextView> getRule() {
		return rule;
	}

	public String getSuccessMsg() {
		return successMsg;
	}

}
