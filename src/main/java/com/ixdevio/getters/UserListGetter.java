/*
 * Fetches a followers list, stores each user's JSON in UserStore and saves the uuid list in
 * UuidListList under listPrefix + uuid. It then updates the views set on it and sends a local
 * USER_LIST_UPDATE_BM broadcast. execute updates an optional count button and follow button.
 * executeFollowLayout updates an image and text pair instead. Setters must be called before either
 * execute method, because the response callback reads the fields when it runs.
 */
package com.ixdevio.getters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixdevio.model.UuidListList;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListGetter {
  
  /**
   * Action of the local broadcast sent after each stored list update.
   */
  public static final String USER_LIST_UPDATE_BM = "com.ixdevio.ulu_bm";

  private final String uuid;
  private final Button button;
  private final int buttonTextId;
  private final String listPrefix;
  private List<User> users = new ArrayList<User>();
  private Button followButton = null;
  private ImageView followImageView;
  private TextView followTextView;

  public UserListGetter(Button button, String uuid, int buttonTextId, String listPrefix) {
    this.button = button;
    this.uuid = uuid;
    this.buttonTextId = buttonTextId;
    this.listPrefix = listPrefix;
  }
  
  public UserListGetter(String uuid, String listPrefix) {
    this.button = null;
    this.uuid = uuid;
    // No button is set with this constructor, so this text id is never used.
    this.buttonTextId = -1;
    this.listPrefix = listPrefix;
  }

  public void setFollowButton(Button followButton) {
    this.followButton = followButton;
  }
  
  public void setFollowLayout(ImageView img, TextView txt) {
    this.followImageView = img;
    this.followTextView = txt;
  }

  public void execute(String api) {
    ApiWrapperFactory.RequestBuilder usersCallBuilder = ApiWrapperFactory.getBuilder_api(api);
    // Accepts version 2 of the followers format or the error format.
    usersCallBuilder.setAcceptHeader("application/vnd.ixdevio-followers+json;v=2, application/vnd.ixdevio-errors+json")
        .setResponceListner(new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              JSONArray arr = response.getJSONArray("users");
              ArrayList<String> uuids = new ArrayList<String>(arr.length());
              boolean found = false;
              for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String nuuid = o.getString("uuid");
                UserStore.getInstance().addOrUpdateFromJson(nuuid, o);
                // Marks whether the logged-in user appears among the followers; this decides the
                // follow button text.
                if (nuuid.equals(PassportUser.getLoggedInUserUuid())) {
                  found = true;
                }
                uuids.add(nuuid);
              }
              if (button != null) {
                // Example: 3 uuids pick the plural form for quantity 3 and fill in 3 as its
                // argument.
                button.setText(button.getResources().getQuantityString(buttonTextId, uuids.size(), uuids.size()));
              }
              // Replaces the null entry that FollowAPI stored under this key before the request.
              UuidListList.getInstance().addList(listPrefix + uuid, uuids);

              if (followButton != null) {
                // The follow button is enabled only once its state is known from the response.
                followButton.setEnabled(true);
                if (found) {
                  followButton.setText("Following");
                } else {
                  followButton.setText("Follow");
                }
              }

              Intent user_list_update = new Intent(USER_LIST_UPDATE_BM);
              // Sent after the list is stored, so receivers that read UuidListList see the new
              // list.
              LocalBroadcastManager.getInstance(PassportApplication.getContext()).sendBroadcast(user_list_update);

            } catch (JSONException e) {
              // On bad JSON nothing is stored or broadcast, and the views keep their earlier
              // state.
              e.printStackTrace();
            }
          }
        });
    Request<JSONObject> jsObjRequest = usersCallBuilder.build();
    VolleyBall.getInstance().getQueue().add(jsObjRequest);
  }

  public void executeFollowLayout(String api) {
    ApiWrapperFactory.RequestBuilder usersCallBuilder = ApiWrapperFactory.getBuilder_api(api);
    usersCallBuilder.setAcceptHeader("application/vnd.ixdevio-followers+json;v=2, application/vnd.ixdevio-errors+json")
    .setResponceListner(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          JSONArray arr = response.getJSONArray("users");
          ArrayList<String> uuids = new ArrayList<String>(arr.length());
          boolean found = false;
          for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String nuuid = o.getString("uuid");
            UserStore.getInstance().addOrUpdateFromJson(nuuid, o);
            if (nuuid.equals(PassportUser.getLoggedInUserUuid())) {
              found = true;
            }
            uuids.add(nuuid);
          }
          UuidListList.getInstance().addList(listPrefix + uuid, uuids);
          
          if (found) {
            // Requires setFollowLayout to have been called; these views are used without a null
            // check.
            followTextView.setText("Following");
            // The following state shows the same icon mirrored, made by flipBitmap from the
            // drawable's bitmap.
            followImageView.setImageBitmap(flipBitmap(((BitmapDrawable)followImageView.getContext().getResources().getDrawable(R.drawable.settings_follow)).getBitmap()));
          } else {
            followTextView.setText("Follow");
            followImageView.setImageDrawable(followImageView.getContext().getResources().getDrawable(R.drawable.settings_follow));
          }

          Intent user_list_update = new Intent(USER_LIST_UPDATE_BM);
          LocalBroadcastManager.getInstance(PassportApplication.getContext()).sendBroadcast(user_list_update);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    Request<JSONObject> jsObjRequest = usersCallBuilder.build();
    VolleyBall.getInstance().getQueue().add(jsObjRequest);
  }

  private Bitmap flipBitmap(Bitmap src) {
    Matrix m = new Matrix();

    // Scaling x by -1 mirrors the image left to right. createBitmap applies the matrix to the full
    // source area, with filtering on.
    m.preScale(-1, 1);
    Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);

    return dst;
  }
}
