package com.ixdevio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import com.ixdevio.model.FeedArticle;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedReadingTest {

    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>First</title><link>http://example.com/1</link><guid>g1</guid>"
            + "<description>Short one</description><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item>"
            + "<item><title>Second</title><link>http://example.com/2</link><pubDate>not a date</pubDate></item>"
            + "</channel></rss>";

    @Test
    public void rssItemsKeepTheirFieldsAndABadDateIsDropped() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(RSS));
        parser.nextTag();
        List<FeedArticle> articles = new RssFeedReader(parser).readFeed();

        assertEquals(2, articles.size());
        FeedArticle first = articles.get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://example.com/1", first.getLink());
        assertEquals("Short one", first.getContent());
        assertEquals(1055217600000L, first.getDate().getTime());
        assertNull(articles.get(1).getDate());
    }
}
