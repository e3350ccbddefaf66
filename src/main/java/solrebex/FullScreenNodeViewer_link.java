package solrebex;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixdevio.model.node.Node;
import com.ixdevio.util.IxdevioWebViewClient;

/**
 * Full-screen viewer for a link node: the linked page in a WebView. Links followed in the page stay
 * in the view, and Back walks its history before leaving the pager.
 */
public class FullScreenNodeViewer_link extends FullScreenNodeViewerView {

	private WebView webView;

	public FullScreenNodeViewer_link(Context context) {
		this(context, null);
	}

	public FullScreenNodeViewer_link(Context context, AttributeSet attrs) {
		super(context, attrs);

		webView = new WebView(context);
		webView.setWebViewClient(new IxdevioWebViewClient());
		addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setNode(Node node) {
		String url = node.getAbsoluteContentUrl();
		if (url != null && !url.isEmpty()) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean canGoBack() {
		return webView.canGoBack();
	}

	@Override
	public void goBack() {
		webView.goBack();
	}

	@Override
	public void rOnViewVisible() {
		webView.onResume();
	}

	@Override
	public void rOnViewNotVisible() {
		// Stops sound and scripts of a page that is off screen.
		webView.onPause();
	}
}
