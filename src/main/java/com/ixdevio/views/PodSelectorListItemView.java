/*
 * List row used to pick a pod, showing its title, author name and thumbnail, plus a lock icon for
 * private pods. `NodeViewBase` supplies `node`, and `setData` copies it into the widgets. Tapping
 * the row passes the node to the controller, and the row is clickable only while a controller is
 * set.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

public class PodSelectorListItemView extends NodeViewBase {

    Context context = null;
    Activity activity;
    TextView podTitle;
    TextView author;
    ImageView thumb;
    ImageView lock;
    PodListItemController controller = null;

    public PodSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_pod_selector_list_item , this, true);

        podTitle = (TextView)findViewById(R.id.pl_title);
        author = (TextView)findViewById(R.id.pl_count);
        thumb = (ImageView)findViewById(R.id.pl_thumb);
        lock = (ImageView)findViewById(R.id.private_lock);
        // The follow control in this layout is always hidden, so selector rows never offer
        // following.
        findViewById(R.id.pl_follow).setVisibility(View.GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((controller != null) && (node != null) ) {
                    controller.rOnViewClicked(node);
                }
            }
        });
    }

    public PodSelectorListItemView(Activity context) {
        this(context, null);
        activity = context;
    }

    @Override
    public void recycle() {
    }

    @Override
    protected void setData() {
        podTitle.setText(node.getTitle());

        author.setText(node.getUserDisplayName());

        String imageUrl = node.getAbsoluteImageUrl();
        // An empty URL cancels any pending Picasso load so a reused row shows the default icon and
        // not an old image.
        if (imageUrl.isEmpty()) {
            Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
            thumb.setImageResource(R.drawable.vault_icon);
        } else {
            final String thumbUrl = ImageUrlBuilder.makeBuilder(imageUrl)
                    .setImageSizeResource(R.dimen.album_thumbnail_size)
                    .build();
            Picasso.with(BaseApplication.getContext()).load(thumbUrl)
                    .resizeDimen(R.dimen.album_thumbnail_size,
                            R.dimen.album_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }

		// `INVISIBLE` rather than `GONE` keeps the lock's space, so public and private rows line
		// up the same way.
		if ( !node.isPublic()) {
			lock.setVisibility(View.VISIBLE);
		} else {
			lock.setVisibility(View.INVISIBLE);
		}
    }

    public PodSelectorListItemView setController(PodListItemController controller) {
        this.controller = controller;
        // A null controller makes the row unclickable, so the click listener never fires.
        setClickable(controller != null);
        return this;
    }

    /**
     * Separate from `PodListItemView.PodListItemController`, so each row type needs its own
     * controller implementation.
     */
    public interface PodListItemController {
        void rOnViewClicked(Node node);
    }

}
