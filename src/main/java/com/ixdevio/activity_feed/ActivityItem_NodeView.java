/*
 * Resolves a news item's node and that node's pod before asking a subclass to display them.
 * setNews checks the node scid: if it is empty, setData runs at once. Otherwise the node comes
 * from the news item's cached copy or a NodeStore request. A pod-type node counts as its own pod,
 * and any other node's pod is resolved the same way. Each request listener remembers the news it
 * was made for, caches its result on that news, and only continues if the view still shows it.
 */
package com.ixdevio.activity_feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixdevio.model.UserInfo;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;

import java.util.List;

public abstract class ActivityItem_NodeView extends LinearLayout {
    /**
     * Shared with subclasses, which pass it on to their child views. It must be set before
     * setNews, because setData can run inside that call.
     */
    protected ActivityItemNodeViewController controller = null;
    protected News news;
    protected Node node;
    protected String nodeScid;
    protected Node pod;
    protected String podScid;
    /**
     * Empty until setFeedType is called; like the controller, it must be set before setNews.
     */
    protected String feedType = "";
    /**
     * Holds the in-flight listener object; it is cleared when its request ends.
     */
    private NodeStoreListener listener = null;
    private PodNodeStoreListener podListener = null;

    public ActivityItem_NodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityItem_NodeView(Context context) {
        this(context, null);
    }

    public ActivityItemNodeViewController getController() {
        return controller;
    }

    public void setController(ActivityItemNodeViewController controller) {
        this.controller = controller;
    }

    public void setNews(News news) {
        this.news = news;
        nodeScid = news.getNodeScid();

        // An empty scid skips node and pod resolution, so setData sees whatever the node and pod
        // fields already hold.
        if (!nodeScid.isEmpty()) {
            if (news.getNodeScidItem() != null) {
                processNodeScidItem(news.getNodeScidItem());
            } else {
                listener = new NodeStoreListener();
                NodeStore.getInstance().request(nodeScid, NodeStore.getGetter(nodeScid, 0), listener);
            }
        } else {
            setData();
        }
    }

    public void setFeedType(String type) {
        feedType = type;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    private void setVisibilityGone() {
    }

    private void processNodeScidItem(Node item) {
        node = item;

        // A pod-type node is its own pod, so no second lookup is needed.
        if (item.getType() == Node.POD_TYPE) {
            pod = item;
            podScid = item.getScid();
            setData();
        } else {
            // Any other node needs its pod, taken from the news cache if present and otherwise
            // requested by its pod scid.
            podScid = node.getPodScid();
            if (news.getNodePodScidItem() != null) {
                processNodePodScidItem(news.getNodePodScidItem());
            } else {
                podListener = new PodNodeStoreListener();
                NodeStore.getInstance().request(podScid, NodeStore.getGetter(podScid, 0), podListener);
            }
        }
    }

    private void processNodePodScidItem(Node item) {
        pod = item;
        setData();
    }

    /* In sub classes this presents the data; called only once all needed nodes have been loaded */
    public abstract void setData();

    /**
     * Actions raised by feed item views and their cards, handled by whatever the views' owner
     * supplies.
     */
    public interface ActivityItemNodeViewController {
        void rOnLeafNodeClick(List nodes);
        void rOnLeafNodeClick(Node[] nodes, int index);
        void rOnFolderNodeClick(Node folderNode);
        void rOnPodNodeClick(Node podNode);
        void rOnPodNodeFollow(Node podNode, boolean follow);
        void rOnUserClick(UserInfo user);
        void rOnUserFollow(UserInfo user, boolean follow);
        void rOnNodeComment(Node node);
        void rOnNodeEdit(Node node);
        void rOnNodeDelete(Node node);
        void rOnNodeShare(Node node);
    }

    class PodNodeStoreListener implements Store.StoreListener<Node> {
        /**
         * Captured when the listener is created, which happens right after news has been set for
         * this request.
         */
        private final News requestNews = news;

        @Override
        public void requestSuccess(Node item) {
            // Cached on the news it was asked for, so a later bind of that news skips the
            // request.
            requestNews.setNodePodScidItem(item);
            // If the view has been bound to other news in the meantime, the result is only cached,
            // not shown.
            if (requestNews == news) {
                processNodePodScidItem(item);
                podListener = null;
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            // On failure setData is never reached, and the view keeps its previous content.
            setVisibilityGone();
            podListener = null;
        }
    }

    class NodeStoreListener implements Store.StoreListener<Node> {
        private final News requestNews = news;

        @Override
        public void requestSuccess(Node item) {
            // Stored through setNodeScidItem, which setNews checks before making a request.
            requestNews.setNodeScidItem(item);
            if (requestNews == news) {
                processNodeScidItem(item);
                listener = null;
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            setVisibilityGone();
            listener = null;
        }
    }
}
