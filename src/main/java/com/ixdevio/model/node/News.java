package com.ixdevio.model.node;

import com.ixdevio.model.UserInfo;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed entry parsed from JSON. Its node and children are added to NodeStore, and this class
 * keeps only their scids. The Node objects are cached through weak references, so the node getters
 * can return null once nothing else holds them.
 */
public class News {

	private String podScid = "";
	private int pagingId;
	JSONObject newsJSON;
	private String timeStamp;
	private JSONObject comment;
	private String commentBody;
	private String note;
	private String type;
	private UserInfo subject;
	private UserInfo objectUser = null;
	private String nodeScid = "";
	private List<String> children = new ArrayList<String>();

	// Cache items, held weakly
	private WeakReference<Node> nodeScidItemRef = null;
	private WeakReference<Node> nodePodItemRef = null;
	private ArrayList<WeakReference<Node>> childrenNodeRefs = null;

	public News(final JSONObject feedUnit) throws JSONException {
		this.newsJSON = feedUnit;
		// A missing id gives -1, and missing strings become empty rather than null.
		pagingId = JsonUtils.getIntIfExists(newsJSON, "id", -1);
		type = JsonUtils.getStringIfExists(newsJSON, "type", "");
		timeStamp = JsonUtils.getStringIfExists(newsJSON, "timestamp", "");

		comment = JsonUtils.getObjectIfExists(feedUnit, "comment");
		if (comment == null) {
			commentBody = "";
		} else {
			commentBody = JsonUtils.getStringIfExists(comment, "body", "");
		}

		note = JsonUtils.getStringIfExists(newsJSON, "note", "");
		// subject is always built, even when user1 is absent. objectUser stays null when there is
		// no user2.
		subject = new UserInfo(JsonUtils.getObjectIfExists(newsJSON, "user1"));

		if (!newsJSON.isNull("user2")) {
			objectUser = new UserInfo(newsJSON.getJSONObject("user2"));
		}

		if (!newsJSON.isNull("node")) {
			final JSONObject thisNode = newsJSON.getJSONObject("node");
			// Only the scid returned by the store is kept. The pod scid stays empty when the node
			// has none.
			nodeScid = NodeStore.getInstance().addNode(thisNode);
			podScid = JsonUtils.getStringIfExists(thisNode, "pod_scid",
					podScid);
		}
		if (!newsJSON.isNull("children")) {
			final JSONArray childrenJson = newsJSON
					.getJSONArray("children");
			for (int i = 0; i < childrenJson.length(); i++) {
				children.add(NodeStore.getInstance().addNode(
						childrenJson.getJSONObject(i)));
			}
		}

		// Object format must be incorrect.
		if ("ADDED_NODES".equals(type) && nodeScid.isEmpty()) {
			throw new JSONException("Bad feed item");
		}

		// This must run last, because it looks up nodeScid, the pod and every child in the store.
		populateCache();

	}

	public String getHackyDisplay() {
		final StringBuilder builder = new StringBuilder("Feed item\n");
		builder.append("Type: ");
		builder.append(type);
		builder.append("\nId: ");
		builder.append(pagingId);
		return builder.toString();
	}

	public JSONObject getNewsJSON() {
		return newsJSON;
	}

	public int getPagingId() {
		return pagingId;
	}

	/**
	 * True when one of the items has this paging id. Null items are skipped.
	 */
	public static boolean containsPagingId(List<News> items, int pagingId) {
		for (News item : items) {
			if (item != null && item.pagingId == pagingId) {
				return true;
			}
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Will be empty string if there is no comment
	 */
	public String getCommentBody() {
		return commentBody;
	}

	public String getNote() {
		return note;
	}

	public UserInfo getSubject() {
		return subject;
	}

	public UserInfo getObjectUser() {
		return objectUser;
	}

	/**
	 * Not every news item has a node
	 * 
	 * @return Actual node scid as a String or empty string if none
	 */
	public String getNodeScid() {
		return nodeScid;
	}

	/**
	 * Not every news item has a pod
	 * 
	 * @return Actual pod scid as a String or empty string if none
	 */
	public String getPodScid() {
		return podScid;
	}

	public boolean removeChild(final String nodeScid) {
		// childrenNodeRefs keeps the same order as children, so one index removes the entry from
		// both.
		final int itemIndex = children.indexOf(nodeScid);
		if (itemIndex != -1) {
			children.remove(itemIndex);
			if (childrenNodeRefs != null) {
				childrenNodeRefs.remove(itemIndex);
			}
			return true;
		}
		return false;
	}

	public List<String> getChildren() {
		return children;
	}

	private void populateCache() {
		// Child refs are cached only if the node and its pod are both in the store and every child
		// is too. If any child is missing, childrenNodeRefs ends up null.
		Node wrkNode = NodeStore.getInstance().getNode(nodeScid);
		if (wrkNode != null) {
			nodeScidItemRef = new WeakReference<Node>(wrkNode);
			// Not every news item has a pod
			wrkNode = NodeStore.getInstance().getNode(wrkNode.getPodScid());
			if (wrkNode != null) {
				nodePodItemRef = new WeakReference<Node>(wrkNode);
				// only populate this cache if it is complete
				for (final String child : children) {
					if (NodeStore.getInstance().getNode(child) == null) {
						// At least one is not in the store. This cache is not
						// valid
						if (childrenNodeRefs != null) {
							childrenNodeRefs.clear();
						}
						childrenNodeRefs = null;
						break;
					}
					addChild(NodeStore.getInstance().getNode(child));
				}
			}
		}
	}

	/**
	 * @return All children in this news item if they are all available,
	 *         otherwise null
	 */
	public ArrayList<Node> getChildrenNodes() {
		if (childrenNodeRefs != null) {
			ArrayList<Node> children = new ArrayList<Node>();
			for (final WeakReference<Node> child : childrenNodeRefs) {
				// If any one child has been collected, the caller gets null rather than a partial
				// list.
				if (child == null || child.get() == null) {
					return null;
				}
				children.add(child.get());
			}
			return children;
		}
		return null;
	}

	/**
	 * Adds this node to the local collection of children which are not
	 * strongly referenced. If you do not reference it elsewhere it is subject
	 * to immediate garbage collection. The add order will be kept.
	 */
	public void addChild(final Node item) {
		if (childrenNodeRefs == null) {
			childrenNodeRefs = new ArrayList<WeakReference<Node>>();
		}
		childrenNodeRefs.add(new WeakReference<Node>(item));
	}

	/**
	 * Returns the node associated with this item's pod.
	 * 
	 * @return Node denoted by this item's pod scid. May be null if the item has
	 *         not populated.
	 */
	public Node getNodePodScidItem() {

		if (nodePodItemRef != null && nodePodItemRef.get() != null) {
			return nodePodItemRef.get();
		}
		return null;
	}

	/**
	 * Sets the associated node's pod. This will be returned by
	 * getNodePodScidItem and will store a weak reference to the passed node.
	 * The caller should hold a long term reference.
	 * 
	 * @param item
	 *            The Node denoted by this item's pod scid.
	 */
	public void setNodePodScidItem(final Node item) {
		nodePodItemRef = new WeakReference<Node>(item);
	}

	/**
	 * Returns the node associated with this news item.
	 * 
	 * @return Node denoted by this item's node scid. May be null.
	 */
	public Node getNodeScidItem() {

		if (nodeScidItemRef != null && nodeScidItemRef.get() != null) {
			return nodeScidItemRef.get();
		}
		return null;
	}

	/**
	 * Sets the associated node. This will be returned by getNodeScidItem and
	 * will store a weak reference to the passed node. The caller should hold a
	 * long term reference as needed.
	 * 
	 * @param item
	 *            The Node denoted by this news node scid.
	 */
	public void setNodeScidItem(final Node item) {
		nodeScidItemRef = new WeakReference<Node>(item);
	}
}
