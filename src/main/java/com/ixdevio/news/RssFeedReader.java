/*
 * Reads an RSS document from a pull parser into a list of FeedArticle objects. The walk goes from
 * rss to channel to item, and any other element is skipped with the shared skip helper. readItem
 * maps title, description, content:encoded, link, guid and pubDate onto an article. The parser
 * must start on the rss start tag.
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

public class RssFeedReader extends FeedReader{

    public RssFeedReader(XmlPullParser parser) {
        super(parser);
    }

    public List<FeedArticle> readFeed() throws XmlPullParserException, IOException {
        List<FeedArticle> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "rss");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the channel tag
            if (name.equals("channel")) {
                // Each channel replaces the list, so with several channels only the last one's
                // items are returned.
                entries = readChannel();
            } else {
                skip();
            }
        }
        return entries;
    }

    /**
     * Starts on the channel start tag and returns once its end tag is reached, after gathering
     * every item.
     */
    protected List<FeedArticle> readChannel() throws XmlPullParserException, IOException {
        List<FeedArticle> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the item tag
            if (name.equals("item")) {
                entries.add(readItem());
            } else {
                skip();
            }
        }
        return entries;
    }

    /**
     * Any missing field stays null, and unknown children are skipped whole.
     */
    private FeedArticle readItem() throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "item");
        String id = null;
        String title = null;
        String link = null;
        String shortContent = null;
        String content = null;
        Date date = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTextItem(name);
            } else if (name.equals("description")) {
                shortContent = readTextItem(name);
            } else if (name.equals("content:encoded")) {
                content = readTextItem(name);
            } else if (name.equals("link")) {
                link = readTextItem(name);
            } else if (name.equals("guid")) {
                id = readTextItem(name);
            } else if (name.equals("pubDate")) {
                String dateStr = readTextItem(name);
                // Parses the RFC 822 style used in RSS, such as a weekday, day, month
                // abbreviation, year, time and zone name. English month and day names are
                // required, and a failure leaves the date null.
                SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                try {
                    date = df.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                skip();
            }
        }

        // When there is no content:encoded, the description fills both text slots of the article.
        if (content == null) {
            content = shortContent;
        }

        // Unlike the Atom reader, full content goes in the fourth argument and the description in
        // the fifth. The thumbnail is null because media tags are skipped.
        return new FeedArticle(id, title, link, content, shortContent, date, null);
    }
}
