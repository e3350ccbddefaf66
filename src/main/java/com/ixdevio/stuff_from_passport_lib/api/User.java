/*
 * Models one user profile built up from server JSON. setupUser reads the uuid, then setOtherInfo
 * and mergeJson lay whatever profile fields a later response carries over the current values.
 * Counts of followers, followed users, followed layouts and pods are kept locally, and the adjust
 * methods can change them between fetches. Once a user name or uuid is known, mergeJson also
 * creates PageableList objects pointing at the follower lists, each created only once.
 */
package com.ixdevio.stuff_from_passport_lib.api;

import android.net.Uri;
import android.util.Log;

import com.ixdevio.model.Community;
import com.ixdevio.model.Sponsor;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private String userUUID = "";
    private String userName = "";
    private String userType = "";
    private String emailAddress = "";
    private String displayName = "";
    private boolean verified = true;
    private int communityId = 1;
    private String communityUserLevel = "";
    private Community community = null;
    private String communityName = "";
    private String webSite = "";
    private String bio = "";
    private String title = "";
    private List<ProfileLink> profileLinks = new ArrayList<>();
    private String picURL = "";
    private String customerName = "";
    private String city = "";
    private int usersFollowedByUser = 0;
    private int usersFollowingUser = 0;
    private int layoutsFollowedByUser = 0;
    /**
     * -999 marks the pod count as not yet received; UserStoreItemGetter treats any negative value
     * as an incomplete profile, so the user is fetched again.
     */
    private int numberOfPods = -999;

    /**
     * Each list is null until mergeJson first sees a non-empty userName or userUUID, respectively.
     */
    private PageableList usersFollowingThisUser = null;
    private PageableList usersThisUserFollows = null;

    private Sponsor sponsor;

    public User() {
        Log.d("User constructor", "error");
    }

    /**
     * Expects a wrapper object with remote_auth_response. Without that key nothing changes, and
     * malformed JSON is printed and swallowed rather than thrown.
     */
    public void setupUser(String jsonString) {
        try {
            JSONObject baseObj = new JSONObject(jsonString);
            if (baseObj.has("remote_auth_response")) {
                JSONObject mainObj = baseObj.getJSONObject("remote_auth_response");
                setupUser(mainObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only uuid; when it is missing, the exception is printed and userUUID keeps its
     * previous value.
     */
    public void setupUser(JSONObject user) {
        try {
            this.setUserUUID(user.getString("uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setupUser, failures propagate: the string must hold a user object, otherwise
     * JSONException reaches the caller.
     */
    public void setOtherInfo(String jsonString) throws JSONException {
        JSONObject mainObj = new JSONObject(jsonString).getJSONObject("user");
        setOtherInfo(mainObj);
    }

    public void setOtherInfo(JSONObject mainObj) throws JSONException {
        mergeJson(mainObj);
    }

    public Community getCommunity(){
        return community;
    }

    public String getCommunityName(){
        return communityName;
    }

    public Sponsor getSponsor(){
        return sponsor;
    }

    public void setSponsor(Sponsor sponsor){
        this.sponsor = sponsor;
    }

    /**
     * Each JsonUtils call receives the field's current value as its last argument. A community
     * object without name throws here, leaving the fields above it already updated and the ones
     * below untouched.
     */
    public void mergeJson(JSONObject user) throws JSONException{

        webSite = JsonUtils.getStringIfExists(user, "website", webSite);

        customerName = JsonUtils.getStringIfExists(user, "customer_name", customerName);

        city = JsonUtils.getStringIfExists(user, "city", city);

        picURL = JsonUtils.getStringIfExists(user,"profile_pic_url", picURL);

        displayName = JsonUtils.getStringIfExists(user,"display_name", displayName);

        title = JsonUtils.getStringIfExists(user,"title", title);

        bio = JsonUtils.getStringIfExists(user,"bio", bio);

        emailAddress = JsonUtils.getStringIfExists(user,"email_address", emailAddress);

        userName = JsonUtils.getStringIfExists(user,"user_name", userName);

        communityId = JsonUtils.getIntIfExists(user, "community_id", communityId);

        communityUserLevel = JsonUtils.getStringIfExists(user, "community_user_level", communityUserLevel);

        if(user.has("community")){
            community = new Community(user.getJSONObject("community"));
            communityName = user.getJSONObject("community").getString("name");
        }

        JSONObject sponsorJSON = JsonUtils.getObjectIfExists(user, "sponsor");
        if(sponsorJSON != null){
            sponsor = new Sponsor(sponsorJSON);
        }

        layoutsFollowedByUser = JsonUtils.getIntIfExists(user, "followed_layout_count", layoutsFollowedByUser);

        numberOfPods = JsonUtils.getIntIfExists(user, "pod_count", numberOfPods);

        usersFollowingUser = JsonUtils.getIntIfExists(user, "follower_count", usersFollowingUser);

        usersFollowedByUser = JsonUtils.getIntIfExists(user, "followed_user_count", usersFollowedByUser);

        // uuid is applied after user_uuid, so when a response has both, the uuid value is the one
        // kept.
        userUUID = JsonUtils.getStringIfExists(user, "user_uuid", userUUID);
        userUUID = JsonUtils.getStringIfExists(user, "uuid", userUUID);

        verified = JsonUtils.getBooleanIfExists(user, "email_address_verified", verified);

        if (user.has("profile_links")) {
            setProfileLinks(user.getJSONArray("profile_links"));
        }

        // Built only once, so a later merge with a different userName does not rebuild it. For
        // userName alice the relative path has the segments alice and followers, which
        // PageableList resolves against the server.
        if(!userName.isEmpty() && usersFollowingThisUser == null){
            Uri.Builder builder = new Uri.Builder();
            builder.appendEncodedPath(userName).appendEncodedPath("followers");

            usersFollowingThisUser = new PageableList(builder.toString());
        }

        // Keyed by uuid instead of name: for uuid abc the segments are followers,
        // get_users_followed_by and abc. This list is also built only once.
        if(!userUUID.isEmpty() && usersThisUserFollows == null){
            Uri.Builder builder = new Uri.Builder();
            builder.appendEncodedPath("followers").appendEncodedPath("get_users_followed_by").appendEncodedPath(userUUID);

            usersThisUserFollows = new PageableList(builder.toString());
        }
    }

    /**
     * An empty list is ignored so the existing links survive; a non-empty one is stored by
     * reference, not copied.
     */
    public void setProfileLinks(List<ProfileLink> profileLinks) {
        if (profileLinks.size() > 0) {
            this.profileLinks = profileLinks;
        }
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Null becomes an empty string; mergeJson calls isEmpty on userName, so it must never hold
     * null.
     */
    public void setUserName(String uName) {
        if (uName == null) {
            this.userName = "";
        }
        else {
            this.userName = uName;
        }
    }

    public String getUserUUID() {
        return userUUID;
    }

    /**
     * Unlike setUserName, null is stored as given; mergeJson calls isEmpty on userUUID, so it must
     * be non-null by then.
     */
    public void setUserUUID(String uUUID) {
        userUUID = uUUID;
    }

    public int getCommunityId() {  return communityId; }

    public String getCommunityUserLevel() {  return communityUserLevel; }

    public String getEmailAddress(){ return emailAddress; }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String uDName) {

        displayName = uDName;
    }

    public String getWebsite() {
        return webSite;
    }
    public void setWebsite(String  url) { webSite = url; }

    public String getCity() {
        return city;
    }

    /**
     * Null becomes an empty string, as in setBio and setTitle.
     */
    public void setCity(String city) {
        if (city == null) {
            this.city = "";
        }
        else {
            this.city = city;
        }
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        if (bio == null) {
            this.bio = "";
        }
        else {
            this.bio = bio;
        }
    }

    public String getCustomer() {
        return customerName;
    }

    public void setCustomer(String customer) {
        customerName = customer;
    }

    public String getPicURL() {
        return picURL;
    }

    public void setPicURL(String url) {
        picURL = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title == null) {
            this.title = "";
        }
        else {
            this.title = title;
        }
    }

    public boolean getVerified() {
        return true;
    }

    public void setVerified(boolean uVerified) {

        verified = uVerified;
    }

    public List<ProfileLink> getProfileLinks() {
        return profileLinks;
    }

    /**
     * A non-empty array replaces all existing links with a new list. Entries missing name or url
     * are logged and skipped, so the result can be shorter than the array, or even empty.
     */
    public void setProfileLinks(JSONArray profileLinks) {
        if (profileLinks.length() > 0) {
            this.profileLinks = new ArrayList<>();
            for (int i = 0; i < profileLinks.length(); i++) {
                try {
                    JSONObject obj = profileLinks.getJSONObject(i);
                    ProfileLink pl = new ProfileLink();
                    pl.setName(obj.getString("name"));
                    pl.setUrl(obj.getString("url"));
                    pl.setUUID(obj.getString("url"));
                    this.profileLinks.add(pl);
                } catch (Exception e) {
                    Log.v("Profile Links Error: ", e.getMessage());
                }
            }
        }
    }

    public int getUsersFollowedByUser() {
        return usersFollowedByUser;
    }

    /**
     * Adds one on follow and subtracts one on unfollow with no floor; for example, 5 becomes 4. A
     * merge carrying follower_count overwrites the result.
     */
    public void adjustForBeingFollowed(boolean followed) {
        usersFollowingUser += followed ? 1 : -1;
    }

    /**
     * Applies the same plus-or-minus-one change to the count of users this user follows.
     */
    public void adjustForFollowingSomeone(boolean followed) {
        usersFollowedByUser += followed ? 1 : -1;
    }

    public int getUsersFollowingUser() {
        return usersFollowingUser;
    }

    public int getLayoutsFollowedByUser() {
        return layoutsFollowedByUser;
    }

    public int getNumberOfPods() { return numberOfPods; }

    /**
     * Moves the followed-layout count by one in either direction and returns the new count; for
     * example, 3 becomes 4 on follow.
     */
    public int updatePodsFollowedByUser(boolean follow) {
        if (follow) {
            layoutsFollowedByUser++;
        }
        else {
            layoutsFollowedByUser--;
        }
        return layoutsFollowedByUser;
    }

    /**
     * Null until mergeJson has seen a non-empty user name.
     */
    public PageableList getUsersFollowingThisUser(){
        return usersFollowingThisUser;
    }

    public PageableList getUsersFollowedByThisUser(){
        return usersThisUserFollows;
    }
}
