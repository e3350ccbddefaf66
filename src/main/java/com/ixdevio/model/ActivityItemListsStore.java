/*
 * The store is created lazily as a single shared instance and registered on the event bus so it
 * receives node-deletion events. clearInstance unregisters and drops it; the next getInstance
 * builds an empty store and registers that one. size reports zero without creating a store.
 */
package com.ixdevio.model;

import android.util.Log;

import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
    Stores activity feed news lists, keyed by the scid of the group/video/pod/etc whose activity feed they hold.
    Items belonging to deleted nodes are removed from every stored list.
*/

public class ActivityItemListsStore {
    static private ActivityItemListsStore _instance = null;
    private Map<String, List<News>> activityItemLists = new HashMap<String, List<News>>();

    private ActivityItemListsStore() {

    }

    static public ActivityItemListsStore getInstance() {
        if (_instance == null) {
            _instance = new ActivityItemListsStore();
            VolleyBall.getInstance().getBus().register(_instance);
        }
        return _instance;
    }

    static public int size() {
        if (_instance == null) {
            return 0;
        }
        return _instance.activityItemLists.size();
    }

    static public void clearInstance() {
        if (_instance != null) {
            VolleyBall.getInstance().getBus().unregister(_instance);
        }
        _instance = null;
    }

    /**
     * Returns the stored list itself, so caller additions and the deletion handler work on the
     * same list. An unknown key gets a new empty list, which is stored before it is returned.
     */
    public List<News> getActivityListAtKey(String key) {
        List<News> list;
        if (activityItemLists.containsKey(key)) {
            list = activityItemLists.get(key);
        } else {
            list = new ArrayList<News>();
            activityItemLists.put(key, list);
        }

        return list;
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event) {
        for (List<News> newsItems : activityItemLists.values()) {
            oelNodeDeleted(event, newsItems);
        }
    }

    /**
     * An explicit Iterator lets items be removed while the list is walked. For each deleted scid,
     * an item whose own node or pod scid matches is dropped. Otherwise the scid is removed from
     * the item's children, and the item is dropped once removeChild reports true and no children
     * remain. Example: an item with children a and b, given deletions a then b, keeps one child
     * after the first pass and is removed on the second.
     */
    private void oelNodeDeleted(Node.oeNodeDeleted event, List<News> newsItems) {
        Log.d("feed", "ActivityItemListsStore handling node oeNodeDelete");
        for (String orphan : event.scids) {
            final Iterator<News> newsItem = newsItems.iterator();
            while (newsItem.hasNext()) {
                News item = newsItem.next();
                if (!item.getNodeScid().equals(orphan) && !item.getPodScid().equals(orphan)) {
                    if (item.removeChild(orphan)) { // does the deletion
                        if (item.getChildren().size() == 0) {
                            newsItem.remove();
                        }
                    }

                } else {
                    Log.d("feed", "--- ActivityItemListsStore removing item");
                    // the node belongs to that news
                    newsItem.remove();
                }
            }
        }
    }
}
