/*
 * Keeps one ErrorWrapper per field, keyed by the field view, so that all fields can be validated
 * together or given an error from outside, such as from a server reply.
 */
package com.ixdevio.text_validation;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MyValidator {
	// contains the views AND their wrappers for validation
	Map<View, ErrorWrapper> wrappers = new HashMap<View, ErrorWrapper>();
	
	/**
	 * Trimming is on by default; a second wrapper for the same view replaces the first in the map.
	 */
	public ErrorWrapper getAWrapper(TextView inView, TextView inErrorView, boolean newStryle){
		ErrorWrapper wrapper = new ErrorWrapper(inView, inErrorView, true, newStryle);
		wrappers.put(inView, wrapper);
		
		return wrapper;
	}

    public ErrorWrapper getAWrapper(TextView inView, TextView inErrorView, boolean trim, boolean newStryle){
        ErrorWrapper wrapper = new ErrorWrapper(inView, inErrorView, trim, newStryle);
        wrappers.put(inView, wrapper);

        return wrapper;
    }
	
	public boolean validateAll(){
		boolean retV = true;

		for(ErrorWrapper wrapper : wrappers.values()){
			// validate is called before the running result is checked, so every wrapper runs and
			// shows its own error even after an earlier one has failed.
			if (!wrapper.validate() || !retV) {
				retV = false;
			}
		}

		return retV;
	}
	
	public void setErrorOnView(View view, String errMsg){
		if(wrappers.containsKey(view)){
			wrappers.get(view).setError(errMsg);
		}
	}
}
