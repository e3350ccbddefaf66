/*
 * Process-wide cache of scid lists keyed by string, with keys built from the prefix and key
 * constants below. The single eager instance registers on the VolleyBall bus, so node-deletion
 * events strip deleted scids from every cached list. Lists are stored and returned by reference,
 * so removals here also change list objects that callers hold.
 */
package com.ixdevio.model;

import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UuidListList {
    private final Map<String, ArrayList<String>> lists = new HashMap<>();
    /**
     * Created during class initialization, so getInstance never returns null and bus registration
     * happens once.
     */
    private static UuidListList _instance = new UuidListList();

    public static final String USERS_FOLLOWING_MOBILELAYOUT_PREFIX = "ufmlp_";
    public static final String PUBLISHED_PODS_PREFIX = "pods_";
    public static final String USERS_FOLLOWING_USER_PREFIX = "ufup_";
    public static final String USERS_FOLLOWED_BY_USER_PREFIX = "ufbup_";
    public static final String MINE_TAB_KEY = "mine_tab";
    public static final String EXPLORE_TAB_KEY = "explore_tab";
    public static final String P2P_PODS = "p2p_pods";
    public static final String PODS_FOLLOWED_BY_USER_PREFIX = "pfbup_";
    public static final String MY_EDITABLE = "my_editable";

    private UuidListList() {
        // Registered so the cached lists drop nodes that get deleted.
        VolleyBall.getInstance().getBus().register(this);
    }

    public static UuidListList getInstance() {
        return _instance;
    }

    /**
     * Empties the map but keeps the instance and its bus registration.
     */
    public static void clearList() {
        if (_instance != null) {
            _instance.lists.clear();
        }
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted oeNodeDeleted)  {
        for(String scid : oeNodeDeleted.scids) {
            // Work grows with the number of deleted scids times the number of lists. Each list
            // loses only its first matching entry.
            for (ArrayList<String> listOfScids : lists.values()) {
                if (listOfScids != null){
                    listOfScids.remove(scid);
                }
            }
        }
    }

    public void addList(String key, ArrayList<String>list) {

        // Replaces any list already stored under the key.
        lists.put(key, list);

    }

    public ArrayList<String> getList(String key) {
       // Returns null for an unknown key.
       return lists.get(key);
    }

    public void removeItemFromAllList(String scid) {

        for (ArrayList<String> listOfScids : lists.values()) {
            if (listOfScids != null) {
                listOfScids.remove(scid);
            }
        }

    }

    public void removeList(String key) {
        if(lists.containsKey(key)) {
            lists.remove(key);
        }

    }

    /**
     * A missing key is ignored and no list is created. Otherwise the scid is appended at the end
     * of the list.
     */
    public void addItemToListSorted(String key, String scid) {
        ArrayList<String> list = lists.get(key);
        if (list != null) {
            list.add(scid);
        }
    }


}
