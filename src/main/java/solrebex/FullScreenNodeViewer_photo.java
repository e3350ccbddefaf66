package solrebex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixdevio.model.node.Node;
import com.squareup.picasso.Picasso;

/**
 * Full-screen viewer for a photo node: the picture at the node's content URL, fitted to the screen
 * without cropping.
 */
public class FullScreenNodeViewer_photo extends FullScreenNodeViewerView {

	private ImageView photo;

	public FullScreenNodeViewer_photo(Context context) {
		this(context, null);
	}

	public FullScreenNodeViewer_photo(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);

		photo = new ImageView(context);
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setNode(Node node) {
		// As the feed cards do, a photo is shown from its content URL. fit() waits for the view's
		// size, so the bitmap is decoded no larger than the screen.
		String url = node.getAbsoluteContentUrl();
		if (url != null && !url.isEmpty()) {
			Picasso.with(getContext()).load(url).fit().centerInside().into(photo);
		}
	}

	@Override
	public boolean canGoBack() {
		// A photo has no history, so Back closes the pager.
		return false;
	}

	@Override
	public void goBack() {
	}

	@Override
	public void rOnViewVisible() {
	}

	@Override
	public void rOnViewNotVisible() {
	}
}
