/*
 * Reads an Atom document from a pull parser into a list of FeedArticle objects. readFeed walks the
 * children of the feed element, passes each entry to readEntry and skips everything else.
 * readEntry gathers title, the first usable link, content, id, thumbnail and published time. It
 * rewrites the timestamp so that one SimpleDateFormat pattern can parse it. The parser must
 * already be on the feed start tag.
 */
package com.ixdevio.news;

import com.ixdevio.model.FeedArticle;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AtomFeedReader extends FeedReader {

    public AtomFeedReader(XmlPullParser parser) {
        super(parser);
    }

    /**
     * The parser must be on the feed start tag, and the loop stops at that element's end tag. Any
     * text or other non-tag events between children are passed over.
     */
    public List<FeedArticle> readFeed() throws XmlPullParserException, IOException {
        List<FeedArticle> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "feed");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("entry")) {
                entries.add(readEntry());
            } else {
                skip();
            }
        }
        return entries;
    }

    /**
     * Unknown children are skipped whole, and any field the entry lacks stays null. Content goes
     * into the fifth FeedArticle argument, and the fourth is always null here.
     */
    private FeedArticle readEntry() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "entry");
        String id = null;
        String title = null;
        String link = null;
        String content = null;
        Date date = null;
        String thumbUrl = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTextItem(name);
            } else if (name.equals("link") && link == null) {
                link = readLink();
            } else if (name.equals("content")) {
                content = readTextItem(name);
            } else if (name.equals("id")) {
                id = readTextItem(name);
            } else if (name.equals("media:thumbnail")) {
                    thumbUrl = readThumbnailItem();
            } else if (name.equals("published")) {
                // A trailing Z becomes +0000, an offset written +05:30 becomes +0530, and whole
                // seconds right before the offset get .000 appended. After that, values with and
                // without a fraction all fit the pattern below.
                String dateStr = readTextItem(name).trim()
                        .replaceFirst("Z$", "+0000")
                        .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")
                        .replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)(?=[+-])", "$1.000");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                try {
                    date = df.parse(dateStr);
                } catch (ParseException e) {
                    // On a parse failure the trace is printed and the date stays null.
                    e.printStackTrace();
                }
            } else {
                skip();
            }
        }

        return new FeedArticle(id, title, link, null, content, date, thumbUrl);
    }

    private String readThumbnailItem() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "media:thumbnail");
        // The url attribute must be read while still on the start tag. nextTag must then land on
        // the end tag, so a thumbnail with child content fails the require check.
        String thumbUrl = parser.getAttributeValue(null, "url");
        // nextTag to opening and closing thumbnail tags
        parser.nextTag();

        parser.require(XmlPullParser.END_TAG, ns, "media:thumbnail");
        return thumbUrl;
    }

    private String readLink() throws IOException, XmlPullParserException {
        String link = null;
        parser.require(XmlPullParser.START_TAG, ns, "link");
        String tag = parser.getName();
        // Only a link with no rel or rel alternate yields its href; any other rel returns null.
        // The element is expected to be empty, since nextTag must reach its end tag.
        String relType = parser.getAttributeValue(null, "rel");
        if (tag.equals("link")) {
            if (relType == null || "alternate".equals(relType)) {
                link = parser.getAttributeValue(null, "href");
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "link");
        return link;
    }
}
