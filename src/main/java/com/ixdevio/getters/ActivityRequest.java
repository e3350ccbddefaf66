/*
 * Fetches an activity feed with a Volley GET and turns the JSON reply into an array of News items.
 * getApiUri chooses the feed path for an app, a user or the logged-in dashboard. getBuilder wraps
 * that Uri.Builder in a RequestBuilder, whose Build adds the limit, direction and optional
 * offset_id parameters, puts the server string in front and sets the retry policy. Volley then
 * calls parseNetworkResponse and hands the parsed array to deliverResponse, which passes it on to
 * the listener.
 */
package com.ixdevio.getters;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.model.node.News;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRequest extends Request<News[]>
{
	/**
	 * Gets the parsed array only when parsing succeeds; failures go to the error listener given to
	 * super.
	 */
	private Response.Listener<News[]> listener;
	public static final int FEED_TYPE_APP = 0;
	public static final int FEED_TYPE_USER = 1;
	public static final int FEED_TYPE_LOGGED= 2;
	/**
	 * These strings are sent as the direction query parameter, and OLDER_THAN is the builder's
	 * default.
	 */
	public static final String DIRECTION_NEWER = "NEWER_THAN";
	public static final String DIRECTION_OLDER = "OLDER_THAN";

	public ActivityRequest(String url, Response.Listener<News[]> listener, Response.ErrorListener errorListener)
	{
		super(Request.Method.GET, url, errorListener);
		this.listener = listener;
	}

	/**
	 * The builder keeps the given Uri.Builder and appends to it later, so give each request a
	 * fresh one from getApiUri.
	 */
	public static RequestBuilder getBuilder(Uri.Builder api, Response.Listener<News[]> listener)
	{
		return new RequestBuilder(api, listener);
	}

	/**
	 * The id is appended without encoding, so it must already be a valid path segment. For User
	 * with id 42 the path becomes users/42/activity_feed. Only Logged uses includeActivity, as
	 * include_activity=1 or 0, and that case ignores the id.
	 */
	public static Uri.Builder getApiUri(ActivityAdapter.ParsingFor type, String typeAppropriateIdString,boolean includeActivity)
	{
		//an uri is more full featured then a string
		Uri.Builder apiBase = new Uri.Builder();
		switch (type)
		{
			case App: //app new feed
				apiBase.appendEncodedPath("n").appendEncodedPath(typeAppropriateIdString).appendEncodedPath("_").appendEncodedPath("activity_feed");
				break;
			case User: //users new feed
				apiBase.appendEncodedPath("users").appendEncodedPath(typeAppropriateIdString).appendEncodedPath("activity_feed");
				break;
			case Logged: //dashboard new feed
				apiBase.appendEncodedPath("home").appendEncodedPath("activity_feed").appendQueryParameter("include_activity",includeActivity?"1":"0");
				break;
		}
		return apiBase;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		// Any default headers are replaced by this single Accept header, which lists the versioned
		// activity type and the error type.
		headers.put("Accept", "application/vnd.ixdevio-activity+json;v=7, application/vnd.ixdevio-errors+json");
		return headers;
	}

	@Override
	protected Response<News[]> parseNetworkResponse(NetworkResponse response) {
		Response workingResault;
		try
		{
			// The charset is taken from the response headers; an unsupported charset lands in the
			// UnsupportedEncodingException branch.
			String serverSays = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject skeliton = new JSONObject(serverSays);
			// A reply without a top-level news array throws JSONException and becomes a
			// ParseError.
			JSONArray newsArray = skeliton.getJSONArray("news");
			News[] workingNewsList = new News[newsArray.length()];
			for (int i = 0; i< newsArray.length();i++)
			{
				News workingNewsItem = null;
				try
				{
					// An item that fails to parse leaves null at its index instead of failing the
					// whole feed. The array keeps the server's length and order, so receivers must
					// handle null entries.
					workingNewsItem = new News(newsArray.getJSONObject(i));
				}
				catch (JSONException e)
				{
				}
				workingNewsList[i] = workingNewsItem;
			}
			// The cache entry is built from the response headers so that Volley can cache the
			// feed.
			workingResault = Response.success(workingNewsList, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (JSONException je)
		{
			workingResault = Response.error(new ParseError(je));
		}
		catch (UnsupportedEncodingException uee)
		{
			workingResault = Response.error(new ParseError(uee));
		}
		return workingResault;
	}

	/**
	 * Hands the listener the parsed array, null entries included.
	 */
	@Override
	protected void deliverResponse(News[] response) {listener.onResponse(response);}

	public static class RequestBuilder
	{
		final private Response.Listener<News[]> listener;
		Response.ErrorListener errorListener = null;
		//defaults
		private String direction = ActivityRequest.DIRECTION_OLDER;
		/**
		 * Any negative offset means no offset_id parameter is sent, and the default is below zero.
		 */
		private int offset = -999;
		private int limit = 10;
		private boolean includeActivity= true;

		final private Uri.Builder apiBase;


		private RequestBuilder(Uri.Builder api, Response.Listener<News[]> listener)
		{
			this.listener = listener;
			apiBase = api;
		}

		public RequestBuilder setErrorListener(Response.ErrorListener errorListener)
		{
			this.errorListener = errorListener;
			return this;
		}

		public RequestBuilder setDirection(String direction)
		{
			this.direction = direction;
			return this;
		}

		public RequestBuilder setOffset(int offset)
		{
			this.offset = offset;
			return this;
		}

		public RequestBuilder setLimit(int limit)
		{
			this.limit = limit;
			return this;
		}

		public ActivityRequest Build()
		{
			// Without an error listener, failures reach this no-op and are dropped.
			if (errorListener == null)
			{
				//defaults
				errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				};
			}

			ActivityRequest request = new ActivityRequest(PassportServer.getServerString()+makeApi(), listener, errorListener);
			//a longer time out than the volley 2500ms default, with no retries
			DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 0, 0.0F);
			request.setRetryPolicy(retryPolicy);

			return request;
		}

		/**
		 * Appends to the shared Uri.Builder, so building twice from one builder adds limit and
		 * direction again. Example: limit 10, the default direction and offset 55 give
		 * limit=10&direction=OLDER_THAN&offset_id=55, after any query that getApiUri already set.
		 */
		private String makeApi()
		{
			//add all the final bits and generate the API string
			apiBase.appendQueryParameter("limit", Integer.toString(limit));
			apiBase.appendQueryParameter("direction", direction);
			if (offset >= 0)
			{
				apiBase.appendQueryParameter("offset_id", Integer.toString(offset));
			}
			return apiBase.toString();
		}
	}

}
