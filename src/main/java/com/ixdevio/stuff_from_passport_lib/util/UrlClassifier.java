package com.ixdevio.stuff_from_passport_lib.util;

import android.net.Uri;

public class UrlClassifier
{
	public static boolean UriIsYouTube(Uri uri)
	{
		// URIs without a host (e.g. mailto:) are never YouTube
		String host = uri.getHost();
		return (host != null && host.contains("youtube.com"));
	}
}
