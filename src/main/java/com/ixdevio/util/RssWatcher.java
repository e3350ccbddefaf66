package com.ixdevio.util;

/**
 * Implementers get RssIsHere with no data attached and must fetch the feed themselves.
 */
public interface RssWatcher {

	/**
	 * This method notifies the implementing class that the rss object is ready
	 */
	void RssIsHere();
}
