/*
 * Provides a base cache keyed by string that holds items wrapped in StoreItem and fetches missing
 * or incomplete ones over Volley. A key present in registeredListeners means a fetch or delivery
 * is pending, so later requests for that key only add their listener instead of issuing another
 * call. A StoreItemGetter supplies the request, decides whether a cached item is complete and
 * parses the response into items. When the answer or error arrives, each still-reachable listener
 * is called and the key's listener set is dropped.
 */
package com.ixdevio.stuff_from_passport_lib.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Store<T> {

    protected Map<String, StoreItem<T>> items = new HashMap<>();
    /**
     * Listeners are held weakly, so one collected before the answer arrives is skipped.
     * WeakReference compares by identity, so registering the same listener twice stores two
     * entries and calls it twice.
     */
    private Map<String, Set<WeakReference<StoreListener<T>>>> registeredListeners = new HashMap<>();


    /**
     * Also unregisters the removed object from the VolleyBall bus; an unknown uuid does nothing.
     */
    public void remove(String uuid) {

        StoreItem<T> item = items.remove(uuid);
        if (item != null) {
            VolleyBall.getInstance().getBus().unregister(item.getItem());
        }
    }

    /**
     * Reads the cache only, never fetching; returns null for an absent key.
     */
    public T getWithToken(String token){

        return items.containsKey(token) ? items.get(token).getItem() : null;
    }

    public void request(final String storeKey, StoreItemGetter siGetter, StoreListener<T> listener){
        _request(storeKey, siGetter, listener, true);
    }

    /**
     * With doCompleteCheck false, any cached item is served whether complete or not; request
     * always passes true. alreadyQueued must be read before registerListener, which creates the
     * key.
     */
    private void _request(final String storeKey, StoreItemGetter siGetter, StoreListener<T> listener, boolean doCompleteCheck){
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued){
            Boolean shouldFetch = true;

            if(items.containsKey(storeKey)){
                final T item = items.get(storeKey).getItem();

                if(siGetter.isItemComplete(item) || !doCompleteCheck){

                    // new Handler() binds to the calling thread's Looper, so the caller needs one.
                    // The cached item is then delivered later on that thread rather than inside
                    // this call.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            informListeners_gotItem(storeKey, item);
                        }
                    };

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Waits 5 ms on a worker thread and posts an empty message, whose only
                            // job is to trigger handleMessage.
                            try {Thread.sleep(5);
                            } catch (InterruptedException e) {e.printStackTrace();}
                            handler.sendEmptyMessage(0);
                        }
                    };

                    Thread mythread = new Thread(runnable);
                    mythread.start();

                    shouldFetch = false;
                }
            }

            // Reached when the key is not cached or the cached item is incomplete.
            if(shouldFetch){
                _refresh(storeKey, siGetter, Request.Priority.NORMAL);
            }
        }

    }

    private void cleanRegisteredListeners() {
    }

    /**
     * Works like refresh but queues at LOW priority, so Volley dispatches it after pending
     * normal-priority requests.
     */
    public void refresh_lowPriority(final String storeKey, StoreItemGetter siGetter, StoreListener<T> listener){
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued){
            _refresh(storeKey, siGetter, Request.Priority.LOW);
        }
    }

    /**
     * Always fetches and ignores any cached item, unless a fetch for the key is already pending;
     * then only the listener is added.
     */
    public void refresh(final String storeKey, StoreItemGetter siGetter, StoreListener<T> listener){
        boolean alreadyQueued = registeredListeners.containsKey(storeKey);
        registerListener(storeKey, listener);

        if(!alreadyQueued){
            _refresh(storeKey, siGetter, Request.Priority.NORMAL);
        }
    }

    /**
     * processResponce must store an item under storeKey. If it does not, items.get returns null,
     * the resulting exception is caught and listeners get a failure.
     */
    protected void _refresh(final String storeKey, StoreItemGetter siGetter, Request.Priority priority){

        StoreRequestBuilder reqBuilder = siGetter.getRequestBuilder();
        reqBuilder.setPriority(priority);

        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {

                try{
                    siGetter.processResponce(storeKey, response);

                    informListeners_gotItem(storeKey, items.get(storeKey).getItem());
                    return;
                } catch (JSONException e) {
                } catch (Exception e){
                }

                informListeners_requestFailed(storeKey);
            }
        };

        // The two setRespoceListener overloads set the error listener and the success listener
        // respectively.
        reqBuilder.setRespoceListener(respListener).setRespoceListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                informListeners_requestFailed(storeKey);
            }
        });

        VolleyBall.getInstance().getQueue().add(reqBuilder.build());
    }

    public void addOrUpdateFromJson(String storeKey, String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);

        addOrUpdateFromJson(storeKey, json);
    }

    /**
     * Passes true for shouldBroadcastMessage and discards the key the subclass returns.
     */
    public void addOrUpdateFromJson(String storeKey, JSONObject json) throws JSONException{
        _addOrUpdateFromJson(storeKey, json, true);
    }

    protected abstract String _addOrUpdateFromJson(String storeKey, JSONObject json, boolean shouldBroadcastMessage) throws JSONException;

    /**
     * Creates the key's set even for a null listener, so the key still counts as pending.
     */
    private void registerListener(String storeKey, StoreListener<T> listener){

        if(!registeredListeners.containsKey(storeKey)){
            registeredListeners.put(storeKey, new HashSet<WeakReference<StoreListener<T>>>());
        }

        if(listener != null){
            registeredListeners.get(storeKey).add(new WeakReference<StoreListener<T>>(listener));
        }
    }

    /**
     * Stops at the first match, because continuing a for-each after remove would throw
     * ConcurrentModificationException. Does nothing when the key is not pending.
     */
    public void unregisterListener(String storeKey, StoreListener<T> inListener){
        if(registeredListeners.containsKey(storeKey)){
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);
            for(WeakReference<StoreListener<T>> listener : listeners){
                if(listener.get() == inListener){
                    listeners.remove(listener);
                    break;
                }
            }


        }
    }



    /**
     * As on failure, the key is removed before the callbacks, so requestSuccess may request the
     * same key again and start afresh; clear touches only the detached set.
     */
    protected void informListeners_gotItem(String storeKey, T item){
        if(registeredListeners.containsKey(storeKey)){
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);
            registeredListeners.remove(storeKey);

            for(WeakReference<StoreListener<T>> listener : listeners){

                if(listener.get() != null){
                    listener.get().requestSuccess(item);
                }
            }
            listeners.clear();
        }
    }


    /**
     * Each live listener receives UNKOWN_ERROR once. The key is dropped before the callbacks, so a
     * listener that requests the same key again starts a new fetch.
     */
    protected void informListeners_requestFailed(String storeKey){
        if(registeredListeners.containsKey(storeKey)){
            Set<WeakReference<StoreListener<T>>> listeners = registeredListeners.get(storeKey);
            registeredListeners.remove(storeKey);


            for(WeakReference<StoreListener<T>> listener : listeners){
                if(listener.get() != null){
                    listener.get().requestFailed(UNKOWN_ERROR);
                }
            }
            listeners.clear();
        }
    }


    // SUCCESS: an item was found
    public static final int SUCCESS = 0;

    // UNKOWN_ERROR: requestItem did not prefrom as expexted, treat
    // requests as if they failed in caller
    public static final int UNKOWN_ERROR = 0;

    // the flag is NEVER given now
    public static final int NETWORK_ERROR = -1;


    /**
     * Returns true when the uuid is not cached, meaning the caller should fetch. When it is
     * cached, broadcasts a refresh with SUCCESS and returns false.
     */
    protected boolean requestItem(String uuid){

        boolean shouldGet = false;

        if(!shouldGet){
            if(items.containsKey(uuid)){

                items.get(uuid).getItem();

                broadcastRefreshMessage(SUCCESS);
            } else {
                shouldGet = true;
            }
        }

        return shouldGet;

    }

    public static final String SERVER_ERROR_STATE_EXTRA = "com.ixdevio.pod_request_error_state";

    protected abstract String getBroadcastAction();
    public static final String BM_REFRESH_VIEW = "com.ixdevio.pod_updated";
    public static final String BM_ITEM_REFRESHED = "com.ixdevio.item_refreshed";

    /**
     * Takes its context from PassportApplication, so it needs onCreate to have run.
     */
    protected void broadcastRefreshMessage(int errorState) {

        Intent intent = new Intent(getBroadcastAction());
        intent.putExtra(SERVER_ERROR_STATE_EXTRA, errorState);
        LocalBroadcastManager.getInstance(PassportApplication.getContext()).sendBroadcast(intent);
    }

    private long getAddedTime(String uuid) {

        return items.containsKey(uuid) ? items.get(uuid).getTimeAdded() : 0;
    }

    /**
     * A JsonObjectRequest whose priority and optional Accept header are set after construction.
     */
    private static class StoreRequest extends JsonObjectRequest{

        private Request.Priority priority = Request.Priority.NORMAL;
        private String acceptHeader = "";

        /**
         * Sends Accept only when a value was set; otherwise returns an empty header map.
         */
        @Override
        public Map<String,String> getHeaders() {
            HashMap<String, String> params = new HashMap<String, String>();
            if (!acceptHeader.isEmpty()) {
                params.put("Accept", acceptHeader);
            }
            return params;
        }
        @Override
        public Priority getPriority() {
            return priority;
        }

        public StoreRequest setPriority(Priority priority){
            this.priority = priority;
            return this;
        }

        public StoreRequest setAccept(String value){
            acceptHeader = value;
            return this;
        }

        public StoreRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
    }

    /**
     * _refresh fills in the priority and both listeners before build is called.
     */
    public static class StoreRequestBuilder{

        private Request.Priority priority = Request.Priority.NORMAL;
        private String acceptHeader = "";

        private final String api;
        private final int method;
        private final JSONObject request;
        Response.Listener<JSONObject> resListener;
        Response.ErrorListener errListener;

        public StoreRequestBuilder(String api, int method, JSONObject request){
            this.api = api;
            this.method = method;
            this.request = request;
        }

        public StoreRequestBuilder setRespoceListener(Response.Listener<JSONObject> resListener){
            this.resListener = resListener;
            return this;
        }

        public StoreRequestBuilder setRespoceListener(Response.ErrorListener errListener){
            this.errListener = errListener;
            return this;
        }

        public StoreRequestBuilder setAccept(String value){
            acceptHeader = value;
            return this;
        }

        public StoreRequestBuilder setPriority(Request.Priority priority){
            this.priority = priority;
            return this;
        }


        /**
         * The URL is the server string followed directly by api with no separator added, so api
         * must fit onto it as is.
         */
        private JsonObjectRequest build(){

            StoreRequest sr = new StoreRequest(method, PassportServer.getServerString() + api, request, resListener, errListener);
            sr.setPriority(priority).setAccept(acceptHeader);
            return sr;
        }

    }

    /**
     * getRequestBuilder is called once per fetch; isItemComplete is called only for an item
     * already cached.
     */
    public interface StoreItemGetter<T> {

        public StoreRequestBuilder getRequestBuilder();

        public boolean isItemComplete(T item);

        public void processResponce(String storeKey, JSONObject json) throws Exception;
    }

    /**
     * Each delivery calls one of these on every listener still reachable for the key.
     */
    public interface StoreListener<T>{

        public void requestSuccess(T item);

        public void requestFailed(int errorState);
    }
}
