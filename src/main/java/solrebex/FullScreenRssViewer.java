/*
 * Holds one full-size WebView with an IxdevioWebViewClient; setUrl loads the given address into
 * it.
 */
package solrebex;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixdevio.util.IxdevioWebViewClient;

/**
 * Full-screen view of one feed article: the article's page in a WebView.
 */
public class FullScreenRssViewer extends FrameLayout {

	private WebView webView;

	public FullScreenRssViewer(Context context) {
		this(context, null);
	}

	public FullScreenRssViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The one-argument constructor calls this one, so every instance gets the same WebView.
		webView = new WebView(context);
		webView.setWebViewClient(new IxdevioWebViewClient());
		addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setUrl(String url) {
		// A null or empty URL is ignored, leaving whatever page was loaded before.
		if (url != null && !url.isEmpty()) {
			webView.loadUrl(url);
		}
	}
}
