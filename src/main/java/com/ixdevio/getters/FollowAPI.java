/*
 * Sends follow and unfollow requests and starts the fetches of follower lists for people and
 * mobile layouts. Before each list fetch it stores null in UuidListList under a prefix plus the
 * id. It then hands the work to a UserListGetter built with the same prefix, which fills that key
 * in and updates the given views. Follow and unfollow are sent as GET requests to the server
 * string plus a path read from string resources plus the uuid. After a successful response they
 * call the optional postFollowEventUpdater.
 */
package com.ixdevio.getters;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.model.UuidListList;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONObject;

public class FollowAPI {
  private final Context currentContext;
  /**
   * Optional callback; null means a follow or unfollow response is not passed on.
   */
  private postFollowEventUpdater listener = null;

  public FollowAPI(Context context) {
    currentContext = context;
  }

  public void setListener(postFollowEventUpdater listener) {
    this.listener = listener;
  }

  public void getUsersFollowedByUser(String uuid, Button button) {
    // The prefix here must match the one given to UserListGetter, which saves the downloaded uuids
    // under listPrefix + uuid, the same key written to null here.
    UuidListList.getInstance().addList("ufbup_"+uuid,null);
    UserListGetter userListGetter = new UserListGetter(button,uuid,R.plurals.UsersFollowedByUser,"ufbup_");
    userListGetter.execute(getUserFollowedByURL() + uuid);
  }
  public void getUsersFollowedByUser(String uuid) {
    UuidListList.getInstance().addList("ufbup_"+uuid,null);
    // Without a button the getter updates no count label; it only stores the list and broadcasts
    // the update.
    UserListGetter userListGetter = new UserListGetter(null,uuid,R.plurals.UsersFollowedByUser,"ufbup_");
    userListGetter.execute(getUserFollowedByURL() + uuid);
  }

  public void getUsersFollowingUser(String uuid, Button button, Button followBtn) {
    UuidListList.getInstance().addList("ufup_"+uuid,null);
    UserListGetter userListGetter = new UserListGetter(button,uuid, R.plurals.UsersFollowingUser,"ufup_");
    // The follow button's text is set to "Following" or "Follow" once the list shows whether the
    // logged-in user is in it.
    userListGetter.setFollowButton(followBtn);
    userListGetter.execute(getUsersFollowingURL() + uuid);
  }

  public void getUsersFollowingMobileLayout(String scid, Button button, Button followBtn) {
    // Both mobile layout methods use the "ufmlp_" key, so for the same scid they write to one list
    // and the last response to arrive wins.
    UuidListList.getInstance().addList("ufmlp_"+scid,null);
    UserListGetter userListGetter = new UserListGetter(button,scid,R.plurals.UsersFollowingUser,"ufmlp_");
    userListGetter.setFollowButton(followBtn);
    // The path is built here rather than read from resources; for example, scid "abc" gives
    // "/n/abc/_/followers".
    userListGetter.execute("/n/"+scid+"/_/followers");
  }

  public void getUsersFollowingNonToggleLayout(String scid, ImageView img, TextView txt) {
    UuidListList.getInstance().addList("ufmlp_" + scid, null);
    // The two-argument constructor sets no count button; the image and text view set below show
    // the follow state instead.
    UserListGetter userListGetter = new UserListGetter(scid, "ufmlp_");
    userListGetter.setFollowLayout(img,txt);
    userListGetter.executeFollowLayout("/n/"+scid+"/_/followers");
  }
  
  /**
   * The person_type path comes from R.string.followUser; any other type uses the mobile layout
   * path. The uuid is appended directly, so the resource string must end where the id begins.
   */
  public void follow(String uuid, FOLLOW_TYPE type) {
    IxdevioJsonObjectRequest followEvent = new IxdevioJsonObjectRequest(Request.Method.GET,
      PassportServer.getServerString()+(type == FOLLOW_TYPE.person_type ? getFollowURL() : getFollowMobileLayoutURL())+uuid,
      null, 
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          if (listener != null) {
            listener.followHappened();
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
      }
    );
    VolleyBall.getInstance().getQueue().add(followEvent);
  }
  
  /**
   * Same URL scheme as follow, using the unfollow resource paths; a success calls the same
   * followHappened callback as follow.
   */
  public void unFollow(String uuid, FOLLOW_TYPE type) {
    IxdevioJsonObjectRequest unFollowEvent = new IxdevioJsonObjectRequest(Request.Method.GET,
        PassportServer.getServerString()+(type == FOLLOW_TYPE.person_type ? getUnFollowURL() : getUnFollowMobileLayoutURL())+ uuid,
        null, 
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            if (listener != null) {
              listener.followHappened();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
          }
        }
    );
    VolleyBall.getInstance().getQueue().add(unFollowEvent);
  }
  
  private String getFollowURL() {
    return currentContext.getResources().getString(R.string.followUser);
  }
  
  private String getUnFollowURL() {
    return currentContext.getResources().getString(R.string.unFollowUser);
  }

  private String getUserFollowedByURL() {
    return currentContext.getResources().getString(R.string.getUserFollowedBy);
  }

  private String getUsersFollowingURL() {
    return currentContext.getResources().getString(R.string.getUsersFollowing);
  }
  
  private String getUsersFollowingMobileLayoutURL() {
    return currentContext.getResources().getString(R.string.getUsersFollowingMobileLayout);
  }

  private String getFollowMobileLayoutURL() {
    return currentContext.getResources().getString(R.string.followMobileLayout);
  }

  private String getUnFollowMobileLayoutURL() {
    return currentContext.getResources().getString(R.string.unfollowMobileLayout);
  }

  private String getMobileLayoutsFollowedByURL() {
    PassportServer server = new PassportServer(currentContext);
    return currentContext.getResources().getString(R.string.getMobileLayoutsFollowedBy);
  }
  
  /**
   * Selects which resource path follow and unfollow use.
   */
  public enum FOLLOW_TYPE {
    person_type,
    mobile_layout_type, 
  }

  /**
   * Implemented by callers that refresh after a follow or unfollow succeeds.
   */
  public interface postFollowEventUpdater {
    public void followHappened();
  }
}
