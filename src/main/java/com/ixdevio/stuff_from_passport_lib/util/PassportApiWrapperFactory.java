/*
 * Creates IxdevioJsonObjectRequest instances through one static method that passes all five
 * arguments straight to the constructor; instances of the factory hold no state.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import com.android.volley.Response;

import org.json.JSONObject;

public class PassportApiWrapperFactory
{
	public PassportApiWrapperFactory()
	{
		
	}
	
	public static IxdevioJsonObjectRequest getBaseRequest(int method, String url, JSONObject jsonRequest, 
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		return new IxdevioJsonObjectRequest(method, url, jsonRequest, listener, errorListener);
	}
}
