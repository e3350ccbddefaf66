/*
 * Supplies fixed presentation for feed nodes. It has an RSS image at each of the small, default
 * and large thumbnail sizes and the feed label in either format, with no subtype, and every feed
 * node reports itself complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class FeedNodeWorker extends NodeWorker {
	
	FeedNodeWorker() {
	}

	@Override
	int getSubtype(Node n) {
		// generic subtype
		return Node.NO_SUBTYPE;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		return R.drawable.type_icon_rss;
	}

	@Override
	int getDefaultThumb(Node n) {
		return R.drawable.module_rss;
	}

	@Override
	int getDefaultThumbLarge(Node n) {
		return R.drawable.leaf_item_rss;
	}

	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		return R.string.feed;
	}

	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
