/*
 * Sends node-permission requests on the shared Volley queue and reports every result
 * asynchronously through UserPermissionsListener. addPermission sends one POST per name in a
 * comma-separated list and reports once, with a map from each name to a message. editPermission
 * and deletePermission act on a given permission URL. getPermissions replaces a Node's permission
 * list with the server's list.
 */
package com.ixdevio.util;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.Permission;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsUtils {
	/**
	 * These numeric levels are sent as the "permission" value in request bodies.
	 */
	public static int PERMISSION_VIEW	= 100;
	public static int PERMISSION_LIST	= 200;
	public static int PERMISSION_EDIT	= 300;
	
	/**
	 * Sends one request per parsed name, including repeated names. Every outcome, success or
	 * error, reaches the listener through requestSuccess, so this method never calls
	 * requestFailed.
	 */
	public static void addPermission(final UserPermissionsListener listener, String nodeScid, String userEtText, final int permission){
		final String[] userIds = parseUsernames(userEtText);
		// Completion is judged by the number of distinct keys here reaching the number of distinct names.
		final Map<String,String> results = new HashMap<String,String>(userIds.length);
		// For example, "ann, bob, ann" sends three requests, but distinct is 2. The report fires
		// as soon as both ann and bob have each answered once, and the later duplicate answer is
		// ignored.
		final int distinct = new HashSet<String>(Arrays.asList(userIds)).size();
		// A one-element array lets the anonymous callbacks change a flag captured from a final
		// local. That flag keeps the listener from being called more than once.
		final boolean[] reported = {false};
		
		for(int i = 0; i<userIds.length; i++){
			final String userName = userIds[i];
			
			JSONObject json = new JSONObject();
			try {
				json.put("permission", permission);
				// A name containing "@" is sent as email_address, and any other name as user_name.
				if(userIds[i].contains("@")){
					json.put("email_address", userIds[i]);
				}else{
					json.put("user_name", userIds[i]);
				}
			} catch (Exception e) {}
			
			ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getPermissionsBuilder(nodeScid, "")
					.setMethod(Method.POST)
					.setContentType("application/vnd.ixdevio-node-permissions.add+json;v=1")
					.setAcceptHeader("application/vnd.ixdevio-node-permissions+json;v=1")
					.setJsonPostBody(json)
					.setResponceListner(new Response.Listener<JSONObject>(){
						@Override
						public void onResponse(JSONObject response) {
							results.put(userName, ""); // an empty text is a success for InviteActivity
							if(!reported[0] && results.keySet().size() == distinct){
								reported[0] = true;
								listener.requestSuccess(results);
							}
						}})
					.setErrorListner(
						new Response.ErrorListener(){
							@Override
							public void onErrorResponse(VolleyError error) {
								// Every error, whatever its cause, is reported with the same "No
								// user matching that ..." text. The wording depends on whether the
								// name contains "@".
								String userType = "username";
								if(userName.contains("@")){userType = "email address";}
								results.put(userName, "No user matching that " + userType);
								if(!reported[0] && results.keySet().size() == distinct){
									reported[0] = true;
									listener.requestSuccess(results);
								}								
							}
						});
			VolleyBall.getInstance().getQueue().add(builder.build());
		}
	}
	
	/**
	 * Sends a PUT to the given URL with the new level. Success reports requestSuccess(null), with
	 * no map, and any error reports requestFailed().
	 */
	public static void editPermission(final UserPermissionsListener listener, String url, int permission){
		JSONObject json = new JSONObject();
		try {
			json.put("permission", permission);
		} catch (Exception e) {}
		
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(url)
				.setMethod(Method.PUT)
				.setContentType("application/vnd.ixdevio-node-permission+json;v=1")
				.setAcceptHeader("application/vnd.ixdevio-errors+json")
				.setJsonPostBody(json)
				.setResponceListner(new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						listener.requestSuccess(null);
					}})
				.setErrorListner(
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							listener.requestFailed();
						}
					});
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
	/**
	 * Like editPermission but uses DELETE and sends no body. Success passes a null map.
	 */
	public static void deletePermission(final UserPermissionsListener listener, String url){
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(url)
				.setMethod(Method.DELETE)
				.setAcceptHeader("application/vnd.ixdevio-errors+json")
				.setResponceListner(new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						listener.requestSuccess(null);
					}})
					.setErrorListner(
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							listener.requestFailed();
						}});
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
	
	
	/**
	 * Trims the whole string, then splits on a comma followed by optional spaces. For example,
	 * "bob, cal ,dan," becomes ["bob", "cal ", "dan"]: the space before a comma is kept and
	 * trailing empty parts are dropped. An empty input gives one empty name.
	 */
	public static String[] parseUsernames(String usernames){
		return usernames.trim().split(",\\s*");
	}
	
	
	/**
	 * Builds the relative path from the segments n, the node's scid, _ and permissions. The scid
	 * is appended as already encoded. No error listener is set on this request.
	 */
	public static void getPermissions(final UserPermissionsListener listener, final Node node){
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n");
		api.appendEncodedPath(node.getScid());
		api.appendEncodedPath("_");
		api.appendEncodedPath("permissions");
		
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
				.setAcceptHeader("application/vnd.ixdevio-node-permissions+json;v=1")
				.setResponceListner(new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						// The list is cleared first, so the node holds only what this response
						// lists. If a JSONException occurs partway, the node keeps the entries
						// added so far, and updatedPermissions is still called.
						node.clearPermissions();
						JSONArray permissions;
						try {
							permissions = response.optJSONArray("permissions");
							if(permissions != null){
								for(int i=0; i<permissions.length(); i++){
									node.addPermission(new Permission(permissions.getJSONObject(i)));
								}
							}
						} catch (JSONException e) {}
						listener.updatedPermissions();
					}});
		VolleyBall.getInstance().getQueue().add(builder.build());	
	}
	
	
	public static interface UserPermissionsListener{
		void requestSuccess(Map<String,String> messages);
		void requestFailed();
		void updatedPermissions();
	}
	
}
