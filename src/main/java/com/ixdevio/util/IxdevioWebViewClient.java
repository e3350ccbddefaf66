/*
 * Makes the WebView load every requested URL itself through loadUrl and reports each load as
 * handled.
 */
package com.ixdevio.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class IxdevioWebViewClient extends WebViewClient {
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  view.loadUrl(url);
	  return true;
	}
}
