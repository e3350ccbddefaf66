/*
 * Keeps one shared store of Node objects keyed by scid in the inherited items map, and keeps
 * parent and child links in step as nodes are added, replaced or removed. Inserts go through
 * _addOrUpdateFromJson, which links a node to its tracked parent. Deletions walk the tree depth
 * first and drop every descendant before posting one deletion event on the VolleyBall bus. A
 * pending placeholder is swapped for the created node in pendingNodeFinished, and a batch fetch
 * shares one ManyListener that fills an array in key order. Background refreshes are spread over
 * numConnections queues, each worked one scid at a time by its own SuperLowPriorityListener, which
 * starts the next request when the previous one returns.
 */
package com.ixdevio.model.node;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store for tracking and using Ixdevio API Nodes (like Pods)
 */
public class NodeStore extends Store<Node> {
    /** broadcast action constants **/
    public final static String BM_REFRESH_VIEW = "com.ixdevio.pod_updated";

    // Singleton
    private static NodeStore _instance = null;
    /**
     * Static, so freeInstance does not reset it and placeholder IDs stay distinct across a store
     * reset.
     */
    private static int pendingNumber = 0 ;
    /**
     * Sizes both slListener and the queue list, so the two always have the same number of slots.
     */
    private static int numConnections = 2 ;

    // One queue of scids per connection, refreshed one at a time at super low priority
    private ArrayList<ArrayList<String>> superLowPriorityQueue = null ;
    /**
     * Slot i holds a listener while queue i has a request in flight and is null while that queue
     * is empty; addScidToSuperLowPriorityQueue starts a request only for a null slot.
     */
    private SuperLowPriorityListener[] slListener = new SuperLowPriorityListener[NodeStore.numConnections];

    private NodeStore() {
    }

    /**
     * Created on first use; after freeInstance the next call builds a new store rather than
     * reusing the old one.
     */
    public static NodeStore getInstance() {
        if (_instance == null) {
            _instance = new NodeStore();
        }
        return _instance;
    }

    public static void freeInstance() {
        _instance = null;
    }

    /**
     * Returns 0 without creating the store when none exists; otherwise counts every entry in
     * items, placeholders included.
     */
    public static int size() {
        return (_instance == null) ? 0 : _instance.items.size();
    }

    /**
     * Post-increment uses the old value: the first call returns _pending_0, the next _pending_1.
     */
    public static String getAPendingID() {
        String results = "_pending_" + pendingNumber++ ;

        return results;
    }

    /**
     * Interface for a Class that will return the results of an async request for many Nodes.
     */
    public interface StoreManyNodeListener {
        /**
         * Callback to call on completion.
         * @param  nodes  The list of nodes obtained from the request as an array.
         */
        public void requestSuccess(Node[] nodes);
        public void requestFailed();
    }

    /**
     * The depth goes into the request URL; requestMany asks for depth 0 and the low-priority
     * queues ask for depth 1.
     */
    public static PodStoreItemGetter getGetter(String scid, int depth) {
        return new PodStoreItemGetter(scid, depth);
    }

    /**
     * Returns null for a scid that is not tracked.
     */
    Node getNode(String scid) {
        if (items.containsKey(scid) ) {
            return items.get(scid).getItem();
        } else {
            return null;
        }
    }

    /**
     * Order matters: the node is detached from its parent while it is still in items, and
     * descendants are gathered before anything is removed, because both steps read nodes from
     * items. The event carries the scid and all its descendants, every one of which leaves the
     * store.
     */
    void scidDeleted(String scid) {
        Node deletedNode = findNode(scid) ;
        removeFromParent(scid, deletedNode);
        List<String> orphans = findOrphans(scid);

        // Now actually remove the orphans
        orphans.add(scid);  // include the parent which is already tracked
        for (String orphan : orphans) {
            items.remove(orphan);
        }

        // Posted on the calling thread, unlike pendingNodeFinished, which posts through the main
        // looper.
        VolleyBall.getInstance().getBus().post(new Node.oeNodeDeleted(orphans));
    }

    /**
     * Only unlinks the node from its old parent; the node and its descendants stay in items, while
     * listeners get the same deletion event a delete sends.
     */
    void scidMoved(String scid) {
        Node deletedNode = findNode(scid) ;
        removeFromParent(scid, deletedNode);
        List<String> orphans = new ArrayList<String>();
        orphans.add(scid);

        // For now just treat node like it was deleted
        VolleyBall.getInstance().getBus().post(new Node.oeNodeDeleted(orphans));
    }

    /**
     * Does nothing for an unknown pendingID. The placeholder is dropped from items and from its
     * parent's children. On success the real node is added through addNode, which links it under
     * its parent if that parent is complete; on failure the event carries a null replacement.
     */
    public void pendingNodeFinished(String pendingID, JSONObject nodeJson, boolean success) throws JSONException {
        if (items.containsKey(pendingID) ) {
            // remove the pending item and from parent
            final Node pendingNode = items.get(pendingID).getItem();
            items.remove(pendingID);
            removeFromParent(pendingID,pendingNode);

            Node wrkNode = null ;
            if (success) {
                String scid = addNode(nodeJson);
                wrkNode = items.get(scid).getItem();
            }


            // Copied into a final local so the anonymous Runnable can capture it.
            final Node replacementNode = wrkNode ;

            // Posting through a main-looper Handler delivers the bus event on the main thread,
            // whatever thread calls this method.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    VolleyBall.getInstance().getBus().post(new Node.oeNodePendingFinished(pendingID, replacementNode, success));
                }
            });
        }
    }

    private List<String> findOrphans(String scid) {
        List<String> orphans = new ArrayList<String>();
        getAllChildren(scid, orphans);

        return orphans;
    }

    /**
     * Depth first: each level's direct children are appended before recursing into them. A tracked
     * node gives its own children list; an untracked scid falls back to scanning items for nodes
     * naming it as parent. Example: A has children [B, C] and B has [D], so the orphans for A
     * become [B, C, D].
     */
    private void getAllChildren(String scid, List<String> orphans) {
        Node node = findNode(scid);
        List<String> directDescendant ;

        if (node != null) {
            directDescendant = node.getChildren();
        } else {
            directDescendant = getDirectDescendant(scid);
        }

        if (directDescendant != null) {

            orphans.addAll(directDescendant);

            for (String child : directDescendant) {
                getAllChildren(child, orphans);
            }
        }
    }

    /**
     * Returns null rather than an empty list when no node names scid as its parent; getAllChildren
     * checks for that.
     */
    private List<String> getDirectDescendant(String scid) {
        List<String> children = null ;

        for (StoreItem<Node> nodeItem : items.values()) {
            Node node = nodeItem.getItem();

            if (node.getParentScid().equals(scid)) {
                if(children ==null)
                    children = new ArrayList<String>();
                children.add(node.getScid());
            }
        }

        return children;
    }

    /**
     * A tracked node names its parent directly; otherwise every item is searched for one whose
     * children list holds scid. When no parent is found, nothing changes.
     */
    private void removeFromParent(String scid, Node node) {
        Node parentNode ;

        // Get parent
        if(node != null)
            parentNode = findNode(node.getParentScid());
        else
            parentNode = findParentNode(scid);

        // by hook or crook we should have a parent
        if (parentNode != null)
            parentNode.removeChild(scid);
    }

    /**
     * Linear scan over all items; the first node found holding scid wins.
     */
    private Node findParentNode(String scid) {
        Node node ;
        Node returnNode = null ;

        for (StoreItem<Node> nodeItem : items.values()) {
            node = nodeItem.getItem();

            List<String> children = node.getChildren();
            if (children != null && children.contains(scid)) {
                returnNode = node ;
                break ;
            }
        }

        return returnNode;
    }

    private Node findNode(String scid) {
        StoreItem<Node> deletedNodeItem = items.get(scid);
        Node node = null ;

        if (deletedNodeItem != null) {
            node = deletedNodeItem.getItem();
        }

        return node ;
    }

    /**
     * An existing node is merged in place, so every holder of that Node object sees the update; a
     * new one is built by NodeFactory from the JSON. The node is added to its parent's children
     * only when the parent scid is non-empty, the parent is tracked and it reports isComplete;
     * otherwise the parent is left untouched.
     */
    @Override
    protected String _addOrUpdateFromJson(String scid, JSONObject json, boolean shouldBroadcastMessage)
            throws JSONException {
        Node node ;
        if (items.containsKey(scid)) {
            node = items.get(scid).getItem();
            node.mergeJson(json);
        }
        else {
            new NodeFactory();
            node = NodeFactory.makeNode(json) ;
            items.put(scid, new StoreItem<Node>(node));
        }

        String parentScid = node.getParentScid();

        if (!parentScid.isEmpty() && items.containsKey(parentScid)) {
            Node parentNode = items.get(parentScid).getItem();

            if (parentNode.isComplete()) {
                parentNode.addChild(scid);
            }
        }

        return scid;
    }

    @Override
    protected String getBroadcastAction() {
        return BM_REFRESH_VIEW;
    }

    @Override
    protected void _refresh(String storeKey, StoreItemGetter siGetter, Request.Priority priority) {
        super._refresh(storeKey, siGetter, priority);
    }

    /*
     * A listener class for holding result count for a many request
     */
    private class ManyListener implements StoreListener<Node> {
        private int count = 0;
        private int targetSize ;
        private final List<String> inKeys;
        private final StoreManyNodeListener listener;
        private Node[] nodes;
        private boolean done = false;

        /**
         * Collects one Node per key into an array, at that key's position in inKeys. An empty key
         * list reports success at once with an empty array, since no callback would ever arrive to
         * do it.
         */
        public ManyListener(List<String> inKeys, StoreManyNodeListener listener) {
            this.inKeys = inKeys;
            this.listener = listener;
            targetSize = inKeys.size();
            nodes = new Node[targetSize];

            if (targetSize == 0) {
                done = true;
                listener.requestSuccess(nodes);
            }
        }

        @Override
        public void requestSuccess(Node item) {
            if (!done) {
                // Placement follows key order, not arrival order: for keys [a, b, c] answered c,
                // a, b, the array ends as [a, b, c] and success fires on the third answer.
                int index = inKeys.indexOf(item.getScid());
                nodes[index] = item;
                count++;

                if (count == targetSize) {
                    // all done~
                    listener.requestSuccess(nodes);
                    done = true;
                    // Clears the store's reference; done keeps any later callback to this listener
                    // a no-op.
                    manyListener = null;
                }
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            // The first failure ends the batch: the caller hears requestFailed once, and results
            // still arriving are ignored.
            if (!done) {
                listener.requestFailed();
                done = true;
                manyListener = null;
            }
        }
    }

    public static class PodStoreItemGetter implements StoreItemGetter<Node> {
        private int depth = 2;
        private String skid;

        public PodStoreItemGetter(String skid, int depth) {
            this.skid = skid ;
            this.depth = depth;
        }

        /**
         * Builds a relative path such as n/<scid>/_?depth=1 for a GET with no body, and asks for
         * the versioned node JSON type in the Accept header.
         */
        @Override
        public StoreRequestBuilder getRequestBuilder() {
            // n/<SCID>/_?depth=<depth>
            Uri.Builder api = new Uri.Builder();
            api.appendEncodedPath("n")
                    .appendEncodedPath(skid)
                    .appendEncodedPath("_")
                    .appendQueryParameter("depth", Integer.toString(depth));
            return new StoreRequestBuilder(api.toString(),
                    Request.Method.GET, null)
                    .setAccept("application/vnd.ixdevio-node+json;v=1");
        }


        /**
         * A non-empty errors array throws, so no node is stored. Otherwise the node object is
         * stored under storeKey, not under any scid inside the JSON, and a missing node key throws
         * JSONException.
         */
        @Override
        public void processResponce(String storeKey, JSONObject response) throws Exception {
            JSONArray errors = response.optJSONArray("errors");

            if(errors != null && errors.length() > 0) {
                // Didnt get what we asked for
                throw new Exception() ;
            } else {
                JSONObject node = response.getJSONObject("node");
                NodeStore.getInstance().addOrUpdateFromJson(storeKey, node);
            }

        }

        /**
         * A depth-0 fetch counts as complete whatever the node holds; deeper fetches defer to the
         * node's own isComplete.
         */
        @Override
        public boolean isItemComplete(Node item) {
            // We know this is completed at the protocol level
            return (depth == 0) ? true : item.isComplete() ;
        }
    }

    /**
     * Holds only the latest batch; a new requestMany replaces it, while older listeners keep
     * receiving their own callbacks.
     */
    ManyListener manyListener = null ;

    /**
     * Each key gets its own depth-0 request, and all of them report to one ManyListener, which
     * keeps storeKeys by reference for its index lookups.
     */
    public void requestMany(List<String> storeKeys, StoreManyNodeListener listener) {
        manyListener = new ManyListener(storeKeys, listener);

        for(String scid : storeKeys)
            request(scid, getGetter(scid, 0), manyListener);

    }

    /**
     * Same body as requestMany, on a copy of the keys: the lists pass a node's live child list,
     * which changes while the answers come in (a create or an upload replacing its placeholder).
     */
    public void requestManyNoCheck_hack(List<String> storeKeys, StoreManyNodeListener listener) {
        storeKeys = new ArrayList<String>(storeKeys);
        manyListener = new ManyListener(storeKeys, listener);

        for(String scid : storeKeys)
            request(scid, getGetter(scid, 0), manyListener);

    }

    /**
     * Keys the node by its JSON scid field; a missing field throws JSONException before anything
     * is stored.
     */
    public String addNode(JSONObject json) throws JSONException {
        String scid
                = json.getString("scid");

        addOrUpdateFromJson(scid, json);

        return scid ;

    }

    /**
     * Removing scid from items before recursing means each child's parent lookup misses, so the
     * children list being iterated is not changed underneath the loop. Unlike scidDeleted, it
     * posts no event and follows only the children lists of tracked nodes.
     */
    public void removeNode_old(String scid) {

        if (items.containsKey(scid)) {
            Node child = items.get(scid).getItem();

            // Remove the reference to the deleted scid from children
            if (items.containsKey(child.getParentScid())) {
                Node parentNode = items.get(child.getParentScid()).getItem() ;
                parentNode.removeChild(scid) ;
            }

            // Now remove the item
            items.remove(scid);

            // And recursively delete children
            if (child.getChildren() != null) {
                for (String Childscid : child.getChildren())
                    removeNode_old(Childscid) ;
            }
        }

    }


    // Super Low Priority Requests

    private class SuperLowPriorityListener implements Store.StoreListener<Node> {

        /**
         * Index of the queue and of the slListener slot that this listener serves.
         */
        final private int whichQueue ;

        public SuperLowPriorityListener(int which) {
            this.whichQueue = which ;
        }

        @Override
        public void requestSuccess(Node item) {
            handleReturn();
        }

        /**
         * The head of the queue is the scid that just returned, so it is removed first. An empty
         * queue clears its slot, so the next add starts a fresh chain; otherwise the new head is
         * refreshed at depth 1 with this same listener. Example: with queue [x, y], x returns and
         * y is requested; y returns and the slot becomes null.
         */
        private void handleReturn() {
            superLowPriorityQueue.get(whichQueue).remove(0);

            if(superLowPriorityQueue.get(whichQueue).isEmpty())
                slListener[whichQueue] = null;
            else {
                NodeStore.getInstance().refresh_lowPriority(superLowPriorityQueue.get(whichQueue).get(0),
                        NodeStore.getGetter(superLowPriorityQueue.get(whichQueue).get(0), 1),
                        slListener[whichQueue]);
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            // Failure advances the queue exactly as success does, so one bad scid does not stall
            // the rest.
            handleReturn();
        }

    }

    /**
     * If the chosen queue's slot is null, that queue was empty, so scid is its head and is
     * requested at once; otherwise it waits until handleReturn reaches it.
     */
    public void addScidToSuperLowPriorityQueue(String scid) {
        initializeSuperLow();

        int slToUse = getSmallestSL() ;

        superLowPriorityQueue.get(slToUse).add(scid) ;

        if (slListener[slToUse] == null) {
            slListener[slToUse] = new SuperLowPriorityListener( slToUse);

            NodeStore.getInstance().refresh_lowPriority(scid,
                    getGetter(scid, 1),
                    slListener[slToUse]);

        }

    }

    /**
     * Strict less-than keeps the earlier index on ties: sizes [3, 1] give 1, and sizes [2, 2] give
     * 0.
     */
    private int getSmallestSL() {

        // The shortest queue is chosen, and ties go to the lowest index.
        int minSize = Integer.MAX_VALUE;
        int currentMin = -1;

        for (int i = 0 ; i < NodeStore.numConnections ; i++) {
             if (superLowPriorityQueue.get(i).size() < minSize) {
                 minSize = superLowPriorityQueue.get(i).size() ;
                 currentMin = i ;
             }
        }

        return currentMin ;
    }

    /**
     * Runs its body only on the first call; later calls leave the queues and listener slots as
     * they are.
     */
    private void initializeSuperLow() {
        if (superLowPriorityQueue == null) {
            superLowPriorityQueue = new ArrayList<ArrayList<String>>(NodeStore.numConnections);

            for (int i = 0 ;i < NodeStore.numConnections ; i++) {
                superLowPriorityQueue.add(new ArrayList<String>()) ;
                slListener[i] = null ;
            }
        }
    }
}
