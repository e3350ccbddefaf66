/*
 * Keeps the logged-in user's followed pods and followed users as uuid lists in UuidListList, keyed
 * by a prefix plus that user's uuid, and mirrors each change to the server. followPod and
 * followUser change the local list and the follower counts first, then queue a Volley request
 * whose listeners do not touch these lists; amFollowingPod and amFollowingUser only read the
 * lists. The two init methods fill the lists from the server, and LogIner calls both after a
 * cookie login.
 */
package com.ixdevio.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUtils {
	
    /**
     * Follows the pod when doIt is true and unfollows it otherwise, sending the matching request
     * every time, even when nothing changes locally. Returns the size of the list object fetched
     * or created at the top.
     */
    public static int followPod(Node podNode, boolean doIt) {
    	
    	String podUuid = podNode.getScid();    	
        String uuid = PassportUser.getLoggedInUserUuid();
        // Null until a pod list exists for this user; an empty one is then registered so the
        // follow below has a list to go into.
        ArrayList<String> myPods = UuidListList.getInstance().getList("pfbup_" + uuid);
        
        if (myPods == null) {
        	myPods = new ArrayList<String>();
        	UuidListList.getInstance().addList("pfbup_" + uuid, myPods);
        }

        // Computed before the add or remove, so it tells whether the state really flips: following
        // a pod already listed gives true != true, which is false, and the counts below stay put.
        // Computed afterwards it would always be false.
        boolean changed = doIt != myPods.contains(podUuid);
        if (doIt) {
        	if (myPods.contains(podUuid) == false) {
        		UuidListList.getInstance().addItemToListSorted("pfbup_" + uuid, podUuid);
        	}
        	
        	followPodApiCall(podUuid);
        } else {
        	// remove is a no-op for a pod that is not in the list.
        	UuidListList.getInstance().getList("pfbup_" + uuid).remove(podUuid);
        	unfollowPodApiCall(podUuid);
        }
        
        // adjust the follower count (the follower count in this node and the store)
        if (changed) {
        	IxdevioCollectionsStore.getInstance().followPod(podNode.getScid(), doIt);
        	podNode.updateNodeFollowCount(doIt);
        }
        
        // update me in the node so that if I flip back to a pod that I'm following it will show up right.
        podNode.setFollowing(doIt);
        
        // adjust logged in users follow pod count (number of pods followed by logged in user)
        if (changed) {
        	UserStore.getInstance().adjustUserForFollowPodEvent(uuid, doIt);
        }
               
        return myPods.size();
    }
    
    
    public static boolean amFollowingPod(String scid) {
        boolean ret = false;

        String uuid = PassportUser.getLoggedInUserUuid();
        ArrayList<String> myPods = UuidListList.getInstance().getList("pfbup_" + uuid);
        
        if (myPods == null) {
        	ret = false;
        } else {
        	ret = myPods.contains(scid);
        }
        
    	return ret;
    }
    
    
    /**
     * POSTs a JSON body with pod_scid set to the scid, using a vendor content type. Success asks
     * the collection store to refresh, and the error listener does nothing, so the local change
     * made by followPod stands.
     */
    private static void followPodApiCall(String podScid) {
    	JSONObject body = new JSONObject();
    	try {
    		body.put("pod_scid", podScid);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	IxdevioJsonObjectRequest jsonObjectRequest = new IxdevioJsonObjectRequest(Request.Method.POST,
                PassportServer.getServerString() + "/home/followed_vaults",
                body,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {		
                    	IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    	
    	jsonObjectRequest.setContentType("application/vnd.ixdevio-follow-pod+json");
    	jsonObjectRequest.setAcceptHeader("application/vnd.ixdevio-errors+json");

        VolleyBall.getInstance().getQueue().add(jsonObjectRequest);
    }
    
    
    
    /**
     * DELETE on the followed-vaults path with the scid appended and no body; success refreshes the
     * collection store like the follow call.
     */
    private static void unfollowPodApiCall(String podScid) {
    	
    	IxdevioJsonObjectRequest jsonObjectRequest = new IxdevioJsonObjectRequest(Request.Method.DELETE,
                PassportServer.getServerString() + "/home/followed_vaults/" + podScid,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    	IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    	
    	jsonObjectRequest.setAcceptHeader("application/vnd.ixdevio-errors+json");
    	
        VolleyBall.getInstance().getQueue().add(jsonObjectRequest);
    }
    
    
    
    /**
     * Fetches the followed pods and rebuilds the local pod list from the response's nodes array;
     * until the reply arrives, amFollowingPod answers from what is already stored.
     */
    public static void initFollowedPodsApiCall() {

        IxdevioJsonObjectRequest jsonObjectRequest = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() + "/home/followed_vaults",
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    	try {
							JSONArray nodes = response.getJSONArray("nodes");
							String uuid = PassportUser.getLoggedInUserUuid();
							ArrayList<String> myPods = new ArrayList<String>();	    
							UuidListList.getInstance().addList("pfbup_" + uuid, myPods);
							
							for (int i = 0; i < nodes.length(); i++) {
								JSONObject node = nodes.getJSONObject(i);
								String scid = node.getString("scid");
								if (myPods.contains(scid) == false) {
									UuidListList.getInstance().addItemToListSorted("pfbup_" + uuid, scid);
								}
							}
						} catch (JSONException e) {
							// A missing nodes array throws before any list is registered, so
							// nothing changes; a node without scid stops the loop, keeping the
							// scids added so far.
							e.printStackTrace();
						}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	String err = error.toString();
                    }
                });
        
        jsonObjectRequest.setAcceptHeader("application/vnd.ixdevio-node-list+json,application/vnd.ixdevio-errors+json");
        VolleyBall.getInstance().getQueue().add(jsonObjectRequest);
    }

    
    /**
     * Same flow as followPod, but for another user and with no node to update: the logged-in
     * user's follow count and the other user's follower count change only when the state flips,
     * and the list is edited directly. Example: with list [a, b], followUser(c, true) returns 3;
     * calling it again leaves the counts alone and still returns 3.
     */
    public static int followUser(String uuid_OtherUser, boolean doIt) {

        String uuid = PassportUser.getLoggedInUserUuid();
        List<String> myUsers = UuidListList.getInstance().getList("ufbup_" + uuid);
        
        if (myUsers == null) {
        	ArrayList<String> newUsers = new ArrayList<String>();
        	UuidListList.getInstance().addList("ufbup_" + uuid, newUsers);
        	myUsers = newUsers;
        }
        
        // Checked before the list changes, for the same reason as in followPod.
        boolean changed = doIt != myUsers.contains(uuid_OtherUser);
        if (changed) {
        	// adjust number of users that loggedInUser follows
        	UserStore.getInstance().adjustUserForFollowUserEvent(uuid, doIt);
        	// adjust the number of followers that otherUser has
        	UserStore.getInstance().adjustUserForBeingFollowedEvent(uuid_OtherUser, doIt);
        }
        
        if (doIt) {
        	if (myUsers.contains(uuid_OtherUser) == false) {
        		// Appended at the end; pods go through the sorted insert instead.
        		myUsers.add(uuid_OtherUser);
        	}
        	followUserpiCall(uuid_OtherUser);
        } else {
        	myUsers.remove(uuid_OtherUser);
        	unfollowUserApiCall(uuid_OtherUser);
        }
               
        return myUsers.size();
    }
    
    
    public static boolean amFollowingUser(String uuid_OtherUser) {
        boolean ret = false;

        String uuid = PassportUser.getLoggedInUserUuid();
        ArrayList<String> myUsers = UuidListList.getInstance().getList("ufbup_" + uuid);
        
        if (myUsers == null) {
        	ret = false;
        } else {
        	ret = myUsers.contains(uuid_OtherUser);
        }
        
    	return ret;
    }
    
    /**
     * GET on the follow path with the other user's uuid appended; both listeners are empty, so the
     * reply changes nothing locally.
     */
    private static void followUserpiCall(String uuid_OtherUser) {
    	
    	IxdevioJsonObjectRequest jsonObjectRequest = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() + getFollowURL() + uuid_OtherUser,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {		
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    	
        VolleyBall.getInstance().getQueue().add(jsonObjectRequest);
    }
    
    

    /**
     * Leaves loading of the followed users to FollowAPI, for the logged-in uuid.
     */
    public static void initFollowedUsersApiCall() {
    	FollowAPI fa = new FollowAPI(BaseApplication.getContext());
    	fa.getUsersFollowedByUser(PassportUser.getLoggedInUserUuid());
    }
    
    
    
    private static void unfollowUserApiCall(String uuid_OtherUser) {
    	
    	IxdevioJsonObjectRequest jsonObjectRequest = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() + getUnFollowURL() + uuid_OtherUser,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    	
        VolleyBall.getInstance().getQueue().add(jsonObjectRequest);
    }
    
    /**
     * Trailing slash so the uuid can be appended directly.
     */
    private static String getFollowURL() {
    	return "/followers/follow_user/";
    }
    
    private static String getUnFollowURL() {
    	return "/followers/unfollow_user/";
    }
}
