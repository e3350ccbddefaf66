/*
 * Single shared store mapping a key to the list of collections to display. refreshCollection asks
 * the collections endpoint for a screen-width-based item count. It parses each returned entry into
 * an IxdevioPodCollection, unregisters the replaced collections from the event bus and stores the
 * new list. It then broadcasts a refresh with 0 on success or -1 on failure. _addOrUpdateFromJson
 * does the same replacement when JSON reaches the store through the base class. requestCollection
 * refreshes only when requestItem returns true.
 */
package com.ixdevio.model;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioCollectionsStore extends Store<List<IxdevioCollection<?>>> {
    public static final String BM_REFRESH_VIEW = "com.ixdevio.collection_updated";
    /**
     * Created eagerly, but getInstance rebuilds it if freeInstance has cleared it.
     */
    private static IxdevioCollectionsStore _instance = new IxdevioCollectionsStore();

    private IxdevioCollectionsStore() {

    }

    public static IxdevioCollectionsStore getInstance() {
        if (_instance == null) {
            _instance = new IxdevioCollectionsStore();
        }

        return _instance;
    }

    public static void freeInstance() {
        _instance = null;
    }

    public static int size() {
        // Counts stored keys, not collections.
        return (_instance == null ? 0 : _instance.items.size());
    }

    @Override
    protected String _addOrUpdateFromJson(String storeKey, JSONObject json, boolean shouldBroadcastMessage) throws JSONException {

        //unregister IxdevioCollection
        if (items.containsKey(storeKey)) {
            for (IxdevioCollection<?> row : (items.get(storeKey).getItem())) {
                VolleyBall.getInstance().getBus().unregister(row);
            }
        }

        List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
        JSONArray collectionsJson = json.getJSONArray("collections");

        // This unregistering happens before parsing. A JSONException here therefore leaves the old
        // list stored but already unregistered, and nothing is broadcast.
        for (int i = 0; i < collectionsJson.length(); i++) {
            JSONObject collectionJson = collectionsJson.getJSONObject(i);
            collections.add(new IxdevioPodCollection(collectionJson, "items"));
        }

        items.put(storeKey, new StoreItem<List<IxdevioCollection<?>>>(collections));
        if (shouldBroadcastMessage) {
            // Status 0 tells listeners on BM_REFRESH_VIEW that new data is in place.
            broadcastRefreshMessage(0);
        }
        return storeKey;
    }

    @Override
    protected String getBroadcastAction() {
        return BM_REFRESH_VIEW;
    }

    public void requestCollection(String fakeUuid) {
        boolean shouldGet = requestItem(fakeUuid);
        if (shouldGet) {
            refreshCollection(fakeUuid);
        }
    }

    /**
     * Forwards the change to every collection in every stored list.
     */
    public void followPod(String scid, boolean follow) {
        StoreItem<List<IxdevioCollection<?>>> collectionItem;
        for (Iterator<StoreItem<List<IxdevioCollection<?>>>> i = items.values().iterator(); i.hasNext(); ) {
            collectionItem = i.next();
            List<IxdevioCollection<?>> collections = collectionItem.getItem();
            for (IxdevioCollection<?> ixdevioCollection : collections) {
                ixdevioCollection.followPod(scid, follow);
            }
        }
    }

    /**
     * Returns twice the number of item widths needed to cover the display width, rounded up. A
     * 1080-pixel screen with a 400-pixel item width gives ceil(2.7) = 3, so 6.
     */
    private int getNumberOfPodsPer() {
        Context context = PassportApplication.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float margin = context.getResources().getDimension(R.dimen.explore_standardMargin);
        float calcItemWidth = context.getResources().getDimension(R.dimen.explore_totalWidth);

        int ItemsPerPage = (int) Math.ceil(size.x / calcItemWidth); //will depend on pixel width
        return 2 * ItemsPerPage;
    }

    public void refreshCollection(final String key) {
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("collections")
                .appendQueryParameter("item_count", Integer.toString(Math.min(25, getNumberOfPodsPer())));

        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
                .setAcceptHeader("application/vnd.ixdevio-node-collections+json;v=2")
                .setErrorListner(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error leaves the stored list as it was and only broadcasts -1.
                        broadcastRefreshMessage(-1);
                    }
                })
                .setResponceListner(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The response is parsed fully into a new list before the store is
                            // touched. A JSONException therefore keeps the old list and its bus
                            // registrations and broadcasts -1.
                            List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
                            JSONArray collectionsJson = response.getJSONArray("collections");

                            for (int i = 0; i < collectionsJson.length(); i++) {
                                JSONObject collectionJson = collectionsJson.getJSONObject(i);
                                collections.add(new IxdevioPodCollection(collectionJson, "items"));
                            }

                            // Collections being replaced are unregistered only after the new list
                            // has parsed.
                            if (items.containsKey(key)) {
                                for (IxdevioCollection<?> row : (items.get(key).getItem())) {
                                    VolleyBall.getInstance().getBus().unregister(row);
                                }
                            }

                            items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
                            broadcastRefreshMessage(0);
                        } catch (JSONException e) {
                            broadcastRefreshMessage(-1);
                        }
                    }
                });

        // The request is queued; the listeners above run later when the response or error arrives.
        VolleyBall.getInstance().getQueue().add(builder.build());
    }


}
