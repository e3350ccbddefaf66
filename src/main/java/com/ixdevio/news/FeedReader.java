/*
 * Base class for the feed readers. It holds the pull parser that the subclass and these helpers
 * share and advance in turn. readTextItem reads a plain text element and leaves the parser on its
 * end tag. readText falls back to gathering nested text when the element holds markup. skip jumps
 * past a whole subtree. Subclasses supply readFeed and call these helpers while walking the
 * document.
 */
package com.ixdevio.news;

import com.ixdevio.model.FeedArticle;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FeedReader {
    protected final XmlPullParser parser;

    // We don't use namespaces
    protected final String ns = null;

    public FeedReader(XmlPullParser parser) {
        this.parser = parser;
    }

    public abstract List<FeedArticle> readFeed() throws XmlPullParserException, IOException;

    /**
     * Expects the parser on the named start tag and leaves it on the matching end tag, which lets
     * caller loops go on with next().
     */
    protected String readTextItem(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, name);
        String title = readText(name);
        parser.require(XmlPullParser.END_TAG, ns, name);
        return title;
    }

    // For the tags title, summary, content, and link, read their text values.
    protected String readText(String name) throws IOException {
        // An element with no text at all yields this empty string.
        String result = "";
        try {
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                // Moves past the text so the check below can see whether the end tag follows.
                parser.next();
            }
            if (parser.getEventType() != XmlPullParser.END_TAG) {
                // Thrown on purpose to reach the nested-tag fallback below.
                throw new XmlPullParserException("element contains nested tags", parser, null);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();

            // Reading fails when the element contains nested tags.
            // Step through to the matching end tag instead, collecting
            // the text of the XML events that happen inside.
            try {
                // Appends the text of each event that has any, until this element's end tag or the
                // end of the document. For mixed content, the text before the first nested tag is
                // already in result and the later pieces are added after it.
                int type;
                do {
                    parser.next();
                    type = parser.getEventType();
                    String newName = parser.getName();
                    String text = parser.getText();
                    if (text != null) {
                        result += text;
                    }
                    if (newName != null && newName.equals(name) && type == XmlPullParser.END_TAG) {
                        break;
                    }
                } while (type != XmlPullParser.END_DOCUMENT);
            } catch (XmlPullParserException e2) {
                // Don't do anything, eat up the parsing exception
            }
        }
        return result;
    }

    /**
     * Must start on a start tag. depth counts open tags so it returns on the matching end tag; for
     * example, an element holding one empty child goes 1, 2, 1, 0.
     */
    protected void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
