package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class LinkNodeWorker extends NodeWorker {

	LinkNodeWorker() {
	}

	/**
	 * The subtype comes from substrings of the absolute content URL, tested in this order, so the
	 * first match wins. Any other URL is generic 10.
	 */
	@Override
	int getSubtype(Node n) {
		// 17 dropbox, 18 google drive, 19 soundcloud, 20 twitter, 10 generic link
		if (n.getAbsoluteContentUrl().contains("dropbox.com")) {
			return 17;
		} else if (n.getAbsoluteContentUrl().contains("drive.google.com")
                || n.getAbsoluteContentUrl().contains("docs.google.com")) {
			return 18;
		} else if (n.getAbsoluteContentUrl().contains("soundcloud.com")) {
			return 19;
		} else if (n.getAbsoluteContentUrl().contains("twitter.com")) {
			return 20;
		}
		return 10;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		final int subtype = getSubtype(n);
		return subtype == 17 ? R.drawable.type_icon_dropbox :
		    subtype == 18 ? R.drawable.type_icon_google_drive :
			subtype == 19 ? R.drawable.type_icon_soundcloud :
				subtype == 20 ? R.drawable.type_icon_twitter :
					R.drawable.type_icon_link;
	}
	
	@Override
	int getDefaultThumb(Node n) {
		return R.drawable.module_url;
	}

	@Override
	int getDefaultThumbLarge(Node n) {
		final int subtype = getSubtype(n);
		return subtype == 17 ? R.drawable.leaf_item_dropbox :
		    subtype == 18 ? R.drawable.leaf_item_google_drive :
			subtype == 19 ? R.drawable.leaf_item_soundcloud :
				subtype == 20 ? R.drawable.leaf_item_twitter :
					R.drawable.leaf_item_link;
	}
	
	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		final int subtype = getSubtype(n);
		// Large format shows the generic link label for every subtype except 18, which shows the
		// document label instead.
		return subtype == 17 ? (isLargeFormat ? R.string.link : R.string.node_dropbpox) :
		    subtype == 18 ? (isLargeFormat ? R.string.node_document : R.string.node_google_drive) :
			subtype == 19 ? (isLargeFormat ? R.string.link : R.string.node_soundcloud) :
				subtype == 20 ? (isLargeFormat ? R.string.link : R.string.node_twitter) :
					R.string.link;
	}
	
	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
