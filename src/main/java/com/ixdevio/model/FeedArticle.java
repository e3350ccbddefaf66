/*
 * Immutable article built from feed data. Null content and short content become empty strings. A
 * plain-text summary is derived from the short content. A YouTube link with no given thumbnail
 * gets a thumbnail URL built from its video id. Articles sort by publication date, with undated
 * ones first. getUuid, getThumbURL and getType throw IllegalAccessError when called, so callers
 * must use getThumbUrl and the other getters instead.
 */
package com.ixdevio.model;

import android.net.Uri;
import android.text.Html;

import com.ixdevio.stuff_from_passport_lib.util.UrlClassifier;

import java.util.Date;

//This holds single article of various content
public class FeedArticle implements Comparable<FeedArticle>, ILeafItem {
	
	private final String id;
	private final String title;
	private final String link;
	private final String content;
	private final String shortContent; 
	private final String summary;
	private final Date pubDate;
	private final String thumbUrl;

	public FeedArticle(final String id,
					   final String title,
		               final String link,
		               final String content,
		               final String shortContent,
		               final Date pubDate, 
		               final String thumbUrl) {
		this.id = id;
		this.title = title;
		this.link = link;
		this.content = (content != null) ? content : "";
		this.shortContent = (shortContent != null) ? shortContent : "";
		this.pubDate = pubDate;
		// The test is on the parameter, so a null short content gives an empty summary. Otherwise
		// the non-greedy pattern strips each tag on its own and Html.fromHtml decodes entities, so
		// "<p>a &gt; b</p>" becomes "a > b".
		if (shortContent != null) {
			// remove all HTML tags
			String lSummary = this.shortContent.replaceAll("\\<.*?\\>", "");
			// decode any HTML entities left in the text, such as &gt;
			this.summary = Html.fromHtml(lSummary).toString().trim();
		} else {
			this.summary = "";
		}

		if (thumbUrl == null) {
			Uri uri = Uri.parse(link);
			if (UrlClassifier.UriIsYouTube(uri)) {
				String video_id = uri.getQueryParameter("v");
				this.thumbUrl = "http://img.youtube.com/vi/" + video_id + "/0.jpg";
			} else {
				// A non-YouTube link with no thumbnail keeps the thumbnail null.
				this.thumbUrl = thumbUrl;
			}
		} else {
				this.thumbUrl = thumbUrl;
		}
	}
	
	
	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public String getSummary() {
		return summary;
	}

	public String getUuid() {
		throw new IllegalAccessError();
 	}
	
	
	@Override
	public String getThumbURL() {
		throw new IllegalAccessError();
	}

	public String getLink() {
		return link;
	}

	public String getContent() {
		return content;
	}

	public String getShortContent() {
		return shortContent;
	}

	public Date getDate() {
		return pubDate;
	}

	/**
	 * A null date sorts before any dated article, and two undated articles compare equal, so an
	 * undated A against a dated B gives -1.
	 */
	@Override
	public int compareTo(final FeedArticle another) {
		if (this == another || (pubDate == null && another.pubDate == null)) {
			return 0;
		} else if (pubDate == null) {
			return -1;
		}

		if (another.pubDate == null) {
			return 1;
		}

		return pubDate.compareTo(another.pubDate);
	}

	public String getType() {
		throw new IllegalAccessError();
	}

}
