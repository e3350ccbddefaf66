/*
 * A singleton Store of raw notification JSON, keyed by id, that reports BM_REFRESH_VIEW as its
 * broadcast action. PodStoreItemGetter supplies a request for an api path and method. It then
 * unpacks a response's "notification" object into the store, unless the response has errors.
 */
package com.ixdevio.util;

import android.content.Intent;

import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationPacketsStore extends Store<JSONObject>{
	public static final String BM_REFRESH_VIEW	= "com.ixdevio.pod_updated";

	/**
	 * Created when the class loads. freeInstance sets it to null, and nothing here creates it
	 * again.
	 */
	private static PushNotificationPacketsStore _instance = new PushNotificationPacketsStore();

	private PushNotificationPacketsStore(){}

	/**
	 * This method gets the singleton instance.
	 *
	 * @return The instance of the store, or null after {@link #freeInstance()}
	 */
	public static PushNotificationPacketsStore getInstance(){
		return _instance;
	}

	public static void freeInstance(){
		_instance = null;
	}

	public static int size(){
		// Checks for null, so it stays safe to call after freeInstance and returns 0.
		return _instance == null ? 0 : _instance.items.size();
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// Implemented Methods
	//
	////////////////////////////////////////////////////////////////////////////
	@Override protected String _addOrUpdateFromJson(String id, JSONObject json, boolean isBroadcastMessage) throws JSONException{
		// Stores the JSON unchanged under id, replacing any item already stored with that id.
		items.put(id, new StoreItem<JSONObject>(json));
		return id;
	}

	@Override protected String getBroadcastAction() {return BM_REFRESH_VIEW;}




	public PodStoreItemGetter getGetter(String api, Intent intent, int method){
		return new PodStoreItemGetter(api, intent, method);
	}








	/**
	 * An inner class, so addOrUpdateFromJson acts on the enclosing store instance.
	 */
	public class PodStoreItemGetter implements StoreItemGetter<JSONObject>{
		private int method;
		private String api;
		private Intent intent;

		public PodStoreItemGetter(String api, Intent intent, int method){
			this.api = api;
			this.intent = intent;
			this.method = method;
		}

		@Override
		public boolean isItemComplete(JSONObject thing) {return true;}

		@Override
		public StoreRequestBuilder getRequestBuilder() {
			return new StoreRequestBuilder(api, method, null);
		}

		@Override
		public void processResponce(String uuid, JSONObject response) throws Exception {

			// A non-empty "errors" array throws before anything is stored, while an empty array
			// passes. A missing "notification" object also throws, from getJSONObject.
			JSONArray errors = response.optJSONArray("errors");
			if(errors != null && errors.length() > 0){
				throw new Exception();
			}

			JSONObject notificationJson = response.getJSONObject("notification");

			addOrUpdateFromJson(uuid, notificationJson);
		}

	}
}
