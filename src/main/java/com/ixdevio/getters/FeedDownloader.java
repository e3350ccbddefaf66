package com.ixdevio.getters;

import android.util.Xml;

import com.ixdevio.model.FeedArticle;
import com.ixdevio.news.AtomFeedReader;
import com.ixdevio.news.FeedReader;
import com.ixdevio.news.RssFeedReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a feed document with the reader that fits its root element: RssFeedReader for "rss",
 * AtomFeedReader for "feed". Any other root is an XmlPullParserException.
 */
public class FeedDownloader {

    public FeedDownloader() {
    }

    public List<FeedArticle> download(InputStream input) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // The readers match prefixed names such as content:encoded and media:thumbnail.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(input, null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
        }
        if (eventType != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Feed has no root element");
        }

        FeedReader reader;
        String root = parser.getName();
        if ("rss".equals(root)) {
            reader = new RssFeedReader(parser);
        } else if ("feed".equals(root)) {
            reader = new AtomFeedReader(parser);
        } else {
            throw new XmlPullParserException("Unknown feed type: " + root);
        }
        return reader.readFeed();
    }
}
