/*
 * Holds analytics event names and a chained builder that gathers event properties into a
 * JSONObject. setupForCurrentUser asks UserStore for the logged-in user. When that request
 * succeeds, the listener sets the shared static flag from the user's email address, and queue
 * returns early whenever that flag is false.
 */
package com.ixdevio.util;

import android.content.Context;

import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMixPanel {

	/**
	 * Holds the pending listener in a static field. A failed request sets it back to null, and
	 * each setupForCurrentUser call replaces it.
	 */
	private static UserStoreListener userListener = null;
	/**
	 * Starts as true, so the user counts as matching until a successful lookup says otherwise. A
	 * failed lookup leaves the value as it was.
	 */
	private static boolean userIsIxdevioUser = true;

	// Vault actions
	public static final String CREATE_NEW_POD			= "Create New Vault";
	public static final String VIEW_POD					= "View Node";
	public static final String VIEW_OWN_USER_PROFILE	= "View Own User Profile";
	public static final String VIEW_USER_PROFILE		= "View User Profile";
	public static final String CHANGE_POD_IMAGE			= "Change Vault Image";
	public static final String REMOVE_POD_IMAGE			= "Remove Vault Image";
	public static final String CHANGE_USER_AVATAR		= "Change User Avatar";

	// Node actions
	public static final String CREATE_NODE				= "Node Created";
	public static final String VIEW_NODE_SETTINGS		= "View Node Settings";
	public static final String NODE_SETTINGS 			= "Node Settings";
	public static final String	SAVE_NODE 				= "Save Node";

	public static final String	VIEW_ACTIVITY_FEED 		= "View Activity Feed";
	public static final String	VIEW_USER_SETTINGS		= "View User Settings";
	public static final String	SAVE_USER_SETTINGS 		= "Save User Settings";
	
	
	public final static String LAUNCHED_APP			= "Launched App";
	public final static String ADD_NODE_CLICKED		= "Add Node Clicked";
	public final static String DELETE_NODE		 	= "Delete Node";
	public final static String	COMMENTED_ON_NODE 	= "Commented On Node";
	public final static String COMMENT_CLICKED 		= "Comment Clicked";
	public final static String LIKED_NODE 			= "Toggle Like Node";
	public final static String CHANGE_NODE_IMAGE	= "Change Node Image";
	public final static String REMOVE_NODE_IMAGE	= "Remove Node Image";
	public static final String	VIEW_LEAF_NODE		= "View Node";
	public static final String	VIEW_FOLDER			= "View Node";
	public static final String	FOLDER_NODE 		= "Folder Node";
	public static final String	POD_HOMESCREEN 		= "Vault Homescreen";
	public static final String	ACTIVITY_FEED 		= "Activity Feed";
	public static final String	USER_PROFILE 		= "User Profile";
	public static final String	USER_SETTINGS 		= "User Settings";
	public static final String	LOC_NODE_LIST_ITEM 	= "Node list item";
	public static final String LEAF_VIEWER = "Leaf Viewer";

	public static final String FULLSCREEN_VIEWER_HEADERBAR = "fullscreen viewer headerbar";

	
	
	
	/**
	 * Each setter writes into props and returns this, so calls chain, for example
	 * newEvent(VIEW_NODE).setLocation(LEAF_VIEWER).addNodeToProps(node). A JSONException is only
	 * printed, and the property is skipped.
	 */
	public static class MixPanelEvent{
		private final String name;
		private JSONObject props = new JSONObject();
		
		public MixPanelEvent(String name){
			this.name = name;
		}
		
		public MixPanelEvent setLocation(String location){
			try {
				props.put("location", location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		
		public MixPanelEvent addProp(String name, boolean val){
			try {
				props.put(name, val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public MixPanelEvent addProp(String name, String val){
			try {
				props.put(name, val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public MixPanelEvent addNodeToProps(Node node){
			try {
				// JSONObject keys are unique, so a later addProp("type", ...) replaces the node's
				// type value. A null node throws NullPointerException here, because that exception
				// is not caught.
				props.put("scid", node.getScid());
				props.put("node title", node.getTitle());
				props.put("type", node.getTypeName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public MixPanelEvent addUserToProps(User user){
			try {
				// A null user throws NullPointerException, which is not caught by the
				// JSONException handler.
				props.put("uuid", user.getUserUUID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public void queue(Context context){
			if(!userIsIxdevioUser)
				return;
		}		
	}
	
	/**
	 * The answer arrives later, through the listener, so userIsIxdevioUser keeps its old value
	 * until requestSuccess runs.
	 */
	public static void setupForCurrentUser(){
		userListener = new UserStoreListener();
		UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(),
				UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()),
				userListener);
		
	}
	
	/**
	 * Callbacks for the logged-in user lookup started by setupForCurrentUser.
	 */
	static class UserStoreListener implements Store.StoreListener<User>{

		@Override
		public void requestSuccess(User loggedInUser) {
			// This is a plain substring test, so the text counts wherever it appears in the
			// address. A null address throws NullPointerException.
			userIsIxdevioUser = loggedInUser.getEmailAddress().contains("company.example");
			
			String email = loggedInUser.getEmailAddress();
			String name = loggedInUser.getDisplayName();
		}

		@Override
		public void requestFailed(int errorCode) {
			userListener = null;
		}
		
	}
	
	/**
	 * Each call returns a new event with empty props.
	 */
	public static MixPanelEvent newEvent(String name){
		return new MixPanelEvent(name);
	}
}
