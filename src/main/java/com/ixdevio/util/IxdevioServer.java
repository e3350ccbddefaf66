/*
 * Turns relative URLs into full server URLs and downloads a feed. downloadFeedArticles opens a GET
 * connection, checks the response code, hands the body stream to FeedDownloader, and closes the
 * stream and connection whether or not parsing succeeds.
 */
package com.ixdevio.util;

import android.content.Context;

import com.ixdevio.getters.FeedDownloader;
import com.ixdevio.model.FeedArticle;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class IxdevioServer extends PassportServer {
	
	public IxdevioServer(Context context) {
		super(context);
	}
	
	/**
	 * A URL with no host, such as "/feed.xml", gets PassportServer.getServerString() put in front
	 * of it. A URL that already has a host comes back unchanged. A string that cannot be parsed as
	 * a URI returns "" and does not throw.
	 */
	public static String getFullUrl(String srcUrl){
		URI uri;
		
		try {
			uri = new URI(srcUrl);
			String domain = uri.getHost();
			
			if(domain == null){ //Make full url
				srcUrl = PassportServer.getServerString() + srcUrl;
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
			srcUrl = "";
		}


		return srcUrl;
	}
	
	public List<FeedArticle> downloadFeedArticles(String url) throws XmlPullParserException, IOException
	{		
		List<FeedArticle> entries = null;
		InputStream input = null;
		Connection connection = null;
		try {
			FeedDownloader parser = new FeedDownloader();
			connection = new Connection(context, url, Connection.RESTActions.get);
			// The response code is checked before the stream is opened, so if this call throws,
			// input stays null and only the connection is closed.
			connection.checkResponseCode();
			input = connection.getInputStream();
			// Any failure here reaches the caller as XmlPullParserException or IOException. The finally block still closes
			// both, and close failures also escape as IOException.
			entries = parser.download(input);
		} catch (Exception e) {
			// The two declared checked types are rethrown as they are, and anything else is
			// wrapped in IOException, so callers only ever handle the declared pair.
			if (e instanceof XmlPullParserException) {
				throw (XmlPullParserException) e;
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		} finally {
			// Either reference may still be null if an earlier step threw before it was assigned.
			if (input != null) {
				input.close();
			}
			if(connection != null){
				connection.close();
			}
		}

		return entries;
	}



}
