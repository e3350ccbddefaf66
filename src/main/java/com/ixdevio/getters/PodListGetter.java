/*
 * Loads a node list page by page, keyed in UuidListList by storageListKey, using the last stored
 * uuid as the cursor for the next page. Each response adds its nodes to NodeStore. A reset
 * replaces the stored list with the new page; otherwise the page's uuids are appended, skipping
 * any already present. The listener then learns whether the page was full, which tells the caller
 * whether asking for another page can yield more. A no-op default listener means the callbacks can
 * be invoked before setListener is called.
 */
package com.ixdevio.getters;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodListGetter {
  private final String baseApiUrl;
  private final String storageListKey;
  private int podsPerPage = 10;
  private String userUuid = null;
  private PodListGetterListener listener;

  public PodListGetter(String storageListKey, String baseApiUrl) {
    this.storageListKey = storageListKey;
    // The URL may be given with or without the server part; addServerIfNeeded handles both forms.
    this.baseApiUrl = PassportServer.addServerIfNeeded(baseApiUrl);
    this.listener = new defaultListener();
  }

  public void setListener(PodListGetterListener listener) {
    this.listener = listener;
  }

  public void setPodsPerPage(int podsPerPage) {
    this.podsPerPage = podsPerPage;
  }

  public void setUserUuid(String uuid) {
    this.userUuid = uuid;
  }

  public void getPage(boolean isReset) {
    PassportServer server = new PassportServer(BaseApplication.getContext());
    String theRealLastUuid = null;

    ArrayList<String> currentUuids = UuidListList.getInstance().getList(storageListKey);
    // If our list is 0 size, or our current list is null, then don't use an offset, just go to first page
    if (currentUuids == null || currentUuids.size() == 0 || isReset) {
      theRealLastUuid = null;
    } else {
      theRealLastUuid = currentUuids.get(currentUuids.size() - 1);
    }
      
	  // Nodes are requested in ascending order, podsPerPage at a time, after the cursor uuid,
	  // optionally scoped to userUuid.
	  String api = server.getApiForPodListCall(baseApiUrl, podsPerPage, "ASC", theRealLastUuid, userUuid);
    
    IxdevioJsonObjectRequest podListRequest = new IxdevioJsonObjectRequest(Request.Method.GET,
      api,
      null,
      new ResponseListener(podsPerPage, isReset),
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          listener.pageDownloadError();
        }
      }
    );
    // The Accept header asks for version 1 of the node-list format that onResponse parses.
    podListRequest.setAcceptHeader("application/vnd.ixdevio-node-list+json;v=1");
    VolleyBall.getInstance().getQueue().add(podListRequest);
  }

  private class ResponseListener implements Response.Listener<JSONObject> {
    private final int itemsPerPage;
    private final boolean isReset;

    private ResponseListener(int itemsPerPage, boolean isReset) {
      this.itemsPerPage = itemsPerPage;
      this.isReset = isReset;
    }

    @Override
    public void onResponse(JSONObject response) {
      boolean fullPage = false;
      try {
        JSONArray nodeArray = response.getJSONArray("nodes");
        ArrayList<String> downloadedUuids = new ArrayList<String>(nodeArray.length());
        for (int i = 0; i < nodeArray.length(); i++) {
          // Every node is added to the NodeStore before the list is updated. If a later node fails
          // to parse, the nodes already added stay in the store.
          String nuuid = NodeStore.getInstance().addNode(nodeArray.getJSONObject(i));
          downloadedUuids.add(nuuid);
        }

        if (isReset) {
          UuidListList.getInstance().removeList(storageListKey);
          // A reset discards the old list entirely so stale uuids from earlier pages do not
          // survive.
          UuidListList.getInstance().addList(storageListKey, downloadedUuids);
        } else {
          ArrayList<String> currentUuids = UuidListList.getInstance().getList(storageListKey);
          if (downloadedUuids.size() != 0) {
            if (currentUuids != null) {
              for (String newUuid : downloadedUuids) {
                // Skips uuids already in the list, so pages that overlap do not produce repeated
                // entries.
                if (currentUuids.contains(newUuid) == false) {
                  currentUuids.add(newUuid);
                }
              }
            } else {
              // If no list exists yet, the downloaded list becomes the stored list.
              UuidListList.getInstance().addList(storageListKey, downloadedUuids);
            }
          }
        }
        // Example: with 10 per page, 10 nodes returned gives true and 7 gives false. The count
        // includes nodes skipped as duplicates.
        fullPage = (downloadedUuids.size() == itemsPerPage);
      } catch (JSONException e) {
        listener.pageDownloadError();
        // On bad JSON only pageDownloadError fires; neither success callback runs.
        return;
      }
      if (isReset) {
        listener.pageResetDownloadSuccess(fullPage);
      } else {
        listener.pageDownloadSuccess(fullPage);
      }
    }
  }

  /**
   * Used until setListener is called, so the callbacks always have a target.
   */
  private static class defaultListener implements PodListGetterListener {
    @Override
    public void pageDownloadSuccess(boolean wasFullPage) {
      // Empty because it's a default
    }

    @Override
    public void pageResetDownloadSuccess(boolean wasFullPage) {
      // Empty because it's a default
    }

    @Override
    public void pageDownloadError() {
      // Empty because it's a default
    }
  }

  public interface PodListGetterListener {
    public void pageDownloadSuccess(boolean wasFullPage);

    public void pageResetDownloadSuccess(boolean wasFullPage);

    public void pageDownloadError();
  }
}
