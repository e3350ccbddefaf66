/*
 * Checks FeedDownloader under Robolectric by parsing fixed RSS and Atom strings: which fields each
 * article keeps, which Atom link is chosen, how RSS, offset and Zulu dates parse, that markup is
 * stripped from content, and that a non-feed root throws.
 */
package com.ixdevio.getters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdevio.model.FeedArticle;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class FeedDownloaderTest {

    /**
     * Two items: the first has a description and an RFC 822 date, the second has a date that
     * cannot be parsed and a content:encoded body but no description.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>First</title><link>http://example.com/1</link><guid>g1</guid>"
            + "<description>Short one</description><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item>"
            + "<item><title>Second</title><link>http://example.com/2</link><pubDate>not a date</pubDate>"
            + "<content:encoded>Full two</content:encoded></item>"
            + "</channel></rss>";

    /**
     * The self link comes before the alternate one, so taking the first link would fail the link
     * check.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Atom</title>"
            + "<entry><title>Entry</title><link rel=\"self\" href=\"http://example.com/self\"/>"
            + "<link rel=\"alternate\" href=\"http://example.com/a\"/><id>a1</id>"
            + "<media:thumbnail url=\"http://example.com/t.png\"/>"
            + "<published>2016-05-01T12:30:00.000+0000</published><content>Body</content></entry></feed>";

    /**
     * Encodes the XML as UTF-8 bytes, the form the downloader reads from a stream.
     */
    static List<FeedArticle> download(String xml) throws Exception {
        return new FeedDownloader().download(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void rssItemsKeepTheirFieldsAndABadDateIsDropped() throws Exception {
        List<FeedArticle> articles = download(RSS);

        assertEquals(2, articles.size());
        FeedArticle first = articles.get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://example.com/1", first.getLink());
        assertEquals("Short one", first.getContent());
        // 10 Jun 2003 04:00 GMT is 1055217600 seconds after the epoch, times 1000 for
        // milliseconds.
        assertEquals(1055217600000L, first.getDate().getTime());
        // The unparseable date leaves the date null rather than failing the whole feed.
        assertNull(articles.get(1).getDate());
        assertEquals("Full two", articles.get(1).getContent());
    }

    @Test
    public void atomEntriesTakeTheAlternateLinkAndTheThumbnail() throws Exception {
        List<FeedArticle> articles = download(ATOM);

        assertEquals(1, articles.size());
        FeedArticle entry = articles.get(0);
        assertEquals("http://example.com/a", entry.getLink());
        assertEquals("http://example.com/t.png", entry.getThumbUrl());
        assertEquals("Body", entry.getShortContent());
        // 12:30 on 1 May 2016 at offset +0000 is 1462105800000 ms; the Zulu form in the next test
        // must give the same instant.
        assertEquals(1462105800000L, entry.getDate().getTime());
    }

    @Test
    public void atomEntriesWithALinkWithoutRelAZuluDateAndMarkupKeepThemAll() throws Exception {
        List<FeedArticle> articles = download("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<entry><title>Plain</title><link href=\"http://example.com/b\"/>"
                + "<published>2016-05-01T12:30:00Z</published><content>Hello <b>bold</b> end</content></entry></feed>");

        FeedArticle entry = articles.get(0);
        assertEquals("http://example.com/b", entry.getLink());
        assertEquals(1462105800000L, entry.getDate().getTime());
        // The b tags are dropped and their text stays in place.
        assertEquals("Hello bold end", entry.getShortContent());
    }

    /**
     * A root other than rss or feed must make download throw.
     */
    @Test(expected = XmlPullParserException.class)
    public void anotherRootIsNotAFeed() throws Exception {
        download("<html><body/></html>");
    }
}
