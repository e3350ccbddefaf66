/*
 * Builds IxdevioJsonObjectRequest instances through a fluent RequestBuilder that holds the method,
 * headers, listeners and either form params or a JSON body. getBuilder_api puts the server string
 * in front of an API path, and the path helpers build node and user paths from ids before handing
 * them to it. The BM-throwing variants attach listeners that set a boolean success extra on the
 * caller's Intent and send it through LocalBroadcastManager. Callers therefore learn the outcome
 * by registering a local receiver instead of passing listeners.
 */
package com.ixdevio.getters;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This tool will produce various wrappers around the common volley request pattern for use in getting data from the server with a given api call.
 */
public class ApiWrapperFactory
{
	/**
	 * These are the parent kinds for getCommentBuilder; only POD_PARENT_TYPE is tested, and any
	 * other value takes the users path.
	 */
	public static final int USER_PARENT_TYPE = 0;
	public static final int POD_PARENT_TYPE = 1;


	public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent)
	{
		// With no method given, the request is a DELETE.
		return getBMThrowingRequest(api,bm_intent, Request.Method.DELETE);
	}

	public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent, int method)
	{
		RequestBuilder builder = getBuilderForBMThrower(api,bm_intent).setMethod(method);
		return builder. build();
	}

	/**
	 * A JSON body here always means POST; use getBMThrowingPutRequest to send PUT.
	 */
	public static IxdevioJsonObjectRequest getBMThrowingRequest(String api, final Intent bm_intent, JSONObject json)
	{
		RequestBuilder builder = getBuilderForBMThrower(api,bm_intent).setMethod(Request.Method.POST).setJsonPostBody(json);
		return builder.build();
	}

	public static IxdevioJsonObjectRequest getBMThrowingPutRequest(String api, final Intent bm_intent,JSONObject json)
	{
		RequestBuilder builder = getBuilderForBMThrower(api,bm_intent).setMethod(Request.Method.PUT).setJsonPostBody(json);
		return builder.build();
	}

	/**
	 * Both listeners write the success extra onto the same Intent object, so it holds the outcome
	 * of the latest response. They broadcast through the application context from BaseApplication.
	 */
	private static RequestBuilder getBuilderForBMThrower(String api, final Intent bm_intent)
	{
		//create api and builder
		RequestBuilder builder = getBuilder_api(api)
			//the good logic
			.setResponceListner(new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject)
				{
					bm_intent.putExtra("success",true);
					//tell that we've done it
					LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);
				}
			})

			//the evil logic for when the response is an error
			.setErrorListner(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError)
				{
					//tell that we've done it... poorly
					bm_intent.putExtra("success",false);
					LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(bm_intent);

				}
			});
		return builder;
	}


	//an empty builder
	public static RequestBuilder  getBuilder_api(String api)
	{
		// The two strings are joined as they are, with no separator added, so api must fit the end
		// of the server string.
		return ApiWrapperFactory.getBuilder_url(PassportServer.getServerString() + api);
	}



	public static RequestBuilder getBuilder_url(String url)
	{
		return new RequestBuilder(url);
	}



	/**
	 * A POD_PARENT_TYPE parent posts to n/<id>/_/comments; any other type posts to
	 * users/<id>/activity_feed. The comment text goes in a JSON body under body. The comment
	 * Accept and Content-Type headers are set here, and callers add listeners before build.
	 */
	public static RequestBuilder getCommentBuilder(int parentType,String idString, String comment)
	{
		Uri.Builder api = new Uri.Builder();
		if (ApiWrapperFactory.POD_PARENT_TYPE == parentType)
		{
			api.appendEncodedPath("n").appendEncodedPath(idString).appendEncodedPath("_").appendEncodedPath("comments");
		}
		else
		{
			api.appendEncodedPath("users").appendEncodedPath(idString).appendEncodedPath("activity_feed");
		}
		JSONObject bodyJson = null;
		try
		{
			bodyJson = new JSONObject().put("body", comment);
		}
		catch (JSONException e)
		{
		}

		RequestBuilder builder = getBuilder_api(api.toString())
		  .setAcceptHeader("application/vnd.ixdevio-comment+json;v=1,application/vnd.ixdevio-errors+json")
		  .setContentType("application/vnd.ixdevio-comment.add+json;v=1")
		  .setMethod(Request.Method.POST)
		  .setJsonPostBody(bodyJson);
		return builder;
	}

	/**
	 * Sets only the path and DELETE. With no listeners, build fills in no-ops, so the outcome is
	 * ignored unless the caller adds listeners.
	 */
	public static RequestBuilder  getNodeDeleterBuilder(String scid)
	{
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
		RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString());
		builder.setMethod(Request.Method.DELETE);
		return builder;
	}

	public static RequestBuilder  getNodeThumbDeleterBuilder(String scid)
	{
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_").appendEncodedPath("image");
		RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString());
		builder.setMethod(Request.Method.DELETE);
		return builder;
	}
	
	/**
	 * userScid must not be null, and an empty one gives the node-wide permissions path. The user
	 * id goes through appendPath, which encodes it, while the node id is appended as it is. The
	 * method stays GET unless the caller changes it.
	 */
	public static RequestBuilder getPermissionsBuilder(String nodeScid, String userScid)
	{
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n").appendEncodedPath(nodeScid).appendEncodedPath("_").appendEncodedPath("permissions");
		if(!userScid.isEmpty())
		{
			api.appendPath(userScid);
		}
		RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString());
		return builder;
	}

	public static class RequestBuilder
	{
		//set defaults
		private int method = Request.Method.GET;
		/**
		 * Empty means no explicit Accept value. build passes acceptHeader on regardless, but
		 * applies contentType only when it is non-empty.
		 */
		private String acceptHeader = "";
		private String contentType = "";
		private Response.Listener<JSONObject> responceListner = null;
		private Response.ErrorListener errorListner = null;
		private Map<String,String> params = null;
		private JSONObject jsonPostBody = null;
		private final String url;

		private RequestBuilder(String url)
		{
			this.url = url;
		}

		/**
		 * Missing listeners are replaced by no-ops, so the request never holds a null listener.
		 */
		public IxdevioJsonObjectRequest build()
		{
			if (responceListner == null)
			{
				//defaults
				responceListner = new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jsonObject) {}
				};
			}

			if (errorListner == null)
			{
				//defaults
				errorListner = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				};
			}

			IxdevioJsonObjectRequest request = new IxdevioJsonObjectRequest(method,url,jsonPostBody,responceListner,errorListner);

			// params and jsonPostBody are never both set, because each setter clears the other.
			if (params != null)
			{
				request.setPostparams(params);
			}

			//the accept header
			request.setAcceptHeader(acceptHeader);

			//only override the content type when one was set
			if ( ! contentType.isEmpty())
			{
				request.setContentType(contentType);
			}

			return request;
		}

		public RequestBuilder setAcceptHeader(String value)
		{
			this.acceptHeader = value;
			return this;
		}

		public RequestBuilder setContentType(String value)
		{
			this.contentType = value;
			return this;
		}

		/**
		 * Only GET, PUT, POST and DELETE are accepted. Request.Method.HEAD, for example, throws
		 * IllegalArgumentException and leaves the builder unchanged.
		 */
		public RequestBuilder setMethod(int method)
		{
			if (method == Request.Method.GET
			  || method == Request.Method.PUT
			  || method == Request.Method.POST
			  || method == Request.Method.DELETE)
			{
				this.method = method;
			}
			else
			{
				throw new IllegalArgumentException("Must be of a known type.");
			}
			return this;
		}

		public RequestBuilder setResponceListner(Response.Listener<JSONObject> responceListner)
		{
			this.responceListner = responceListner;
			return this;
		}

		public RequestBuilder setErrorListner(Response.ErrorListener errorListner)
		{
			this.errorListner = errorListner;
			return this;
		}

		/**
		 * Clears any JSON body, so whichever of setParams and setJsonPostBody is called last wins.
		 */
		public RequestBuilder setParams(Map<String,String> params)
		{
			jsonPostBody = null;
			this.params = params;
			return this;
		}

		public RequestBuilder setJsonPostBody(JSONObject json)
		{
			params = null;
			jsonPostBody = json;
			return this;
		}
	}
}
