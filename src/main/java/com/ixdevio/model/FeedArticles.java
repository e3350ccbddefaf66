/*
 * Lazily created single shared holder of a string-keyed map of articles; getFeeds creates it on
 * the first call and returns the same object afterwards.
 */
package com.ixdevio.model;

import java.util.HashMap;
import java.util.Map;

public class FeedArticles {
	private static FeedArticles _articles = null;

	private Map<String, FeedArticle> feedArticles = new HashMap<String, FeedArticle>();

	private FeedArticles() {
	}

	public static FeedArticles getFeeds() {
		if (_articles == null) {
			_articles = new FeedArticles();
		}

		return _articles;
	}
}
