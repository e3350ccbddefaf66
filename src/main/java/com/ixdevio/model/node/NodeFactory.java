/*
 * Builds a Node from JSON text or from a parsed object. Reading type first makes a missing type
 * key fail with JSONException before any Node is constructed.
 */
package com.ixdevio.model.node;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeFactory {
	
	public static Node makeNode(final String nodeAsJson) throws JSONException {
		return makeNode(new JSONObject(nodeAsJson));
	}

	public static Node makeNode(final JSONObject node) throws JSONException {
		node.getString("type");
		final Node returnNode = new Node(node);
		return returnNode;
	}
}
