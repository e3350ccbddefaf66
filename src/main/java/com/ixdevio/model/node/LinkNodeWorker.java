/*
 * Sorts a link node by which known service its absolute content URL points at, and picks images
 * and labels from that result. Each resource method runs getSubtype again and falls back to
 * generic link resources when no service matched. The default-size thumbnail is the same for every
 * service, and every link node reports itself complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class LinkNodeWorker extends NodeWorker {

	LinkNodeWorker() {
	}

	/**
	 * Each test is a plain substring check on the whole URL, so the first service in this order
	 * that appears anywhere in it wins. A URL containing both dropbox.com and twitter.com is
	 * classed as Dropbox.
	 */
	@Override
	int getSubtype(Node n) {
		// 17 dropbox, 18 google drive, 19 soundcloud, 20 twitter, 10 generic link
		if (n.getAbsoluteContentUrl().contains("dropbox.com")) {
			return Node.DROPBOX;
		} else if (n.getAbsoluteContentUrl().contains("drive.google.com")
                || n.getAbsoluteContentUrl().contains("docs.google.com")) {
			return Node.DRIVE;
		} else if (n.getAbsoluteContentUrl().contains("soundcloud.com")) {
			return Node.SOUNDCLOUD;
		} else if (n.getAbsoluteContentUrl().contains("twitter.com")) {
			return Node.TWITTER;
		}
		return Node.NO_SUBTYPE;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		final int subtype = getSubtype(n);
		return subtype == Node.DROPBOX ? R.drawable.type_icon_dropbox :
		    subtype == Node.DRIVE ? R.drawable.type_icon_google_drive :
			subtype == Node.SOUNDCLOUD ? R.drawable.type_icon_soundcloud :
				subtype == Node.TWITTER ? R.drawable.type_icon_twitter :
					R.drawable.type_icon_link;
	}
	
	@Override
	int getDefaultThumb(Node n) {
		return R.drawable.module_url;
	}

	@Override
	int getDefaultThumbLarge(Node n) {
		final int subtype = getSubtype(n);
		return subtype == Node.DROPBOX ? R.drawable.leaf_item_dropbox :
		    subtype == Node.DRIVE ? R.drawable.leaf_item_google_drive :
			subtype == Node.SOUNDCLOUD ? R.drawable.leaf_item_soundcloud :
				subtype == Node.TWITTER ? R.drawable.leaf_item_twitter :
					R.drawable.leaf_item_link;
	}
	
	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		final int subtype = getSubtype(n);
		// In large format every service shows the generic link label except Drive, which shows
		// document. Small format names the service, so a docs.google.com link reads as google
		// drive when small.
		return subtype == Node.DROPBOX ? (isLargeFormat ? R.string.link : R.string.node_dropbpox) :
		    subtype == Node.DRIVE ? (isLargeFormat ? R.string.node_document : R.string.node_google_drive) :
			subtype == Node.SOUNDCLOUD ? (isLargeFormat ? R.string.link : R.string.node_soundcloud) :
				subtype == Node.TWITTER ? (isLargeFormat ? R.string.link : R.string.node_twitter) :
					R.string.link;
	}
	
	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
