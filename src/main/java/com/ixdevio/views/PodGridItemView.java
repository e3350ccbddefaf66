/*
 * Grid cell for one pod that loads its `Node` asynchronously. `setScid` sends a request to
 * `NodeStore` with a new `NodeListener`; on success `displayData` fills in the thumbnail through
 * Picasso, the title, the private badge, and either the follower count or the author name. Only
 * the most recent listener's reply is applied, so replies from earlier `setScid` calls are
 * dropped. Click handlers forward the node to the controller, and only after a node has arrived.
 * `setShowAsMine` should be set before the reply comes, since `displayData` reads it.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PodGridItemView extends LinearLayout {

    /**
     * Kept so `displayData` can queue this scid for a further low-priority fetch.
     */
    private String scid;
    private Node node = null;
    private PodGridItemViewController controller = null;
    private BadgableImageView image;
    private ImageView lock;
    private TextView title;
    private TextView author_followCount;
    /**
     * Captured from the inflated layout so `displayData` can undo the brand color used for "Not
     * Published".
     */
    private ColorStateList defaultFollowCountColors;
    private boolean showAsMine = true;
    /**
     * The only listener whose reply is accepted; each `setScid` replaces it and a finished request
     * clears it.
     */
    private NodeListener listener;
    public interface PodGridItemViewController {
        void addPodClicked();
        void iconClicked(Node node);
        void authorNameClicked(Node node);
        void podTitleClicked(Node node);
    }

    private class NodeListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node item) {
            // Drops stale replies. Example: `setScid("a")` then `setScid("b")`; if the reply for
            // "a" arrives last, `listener` is already b's listener, so it is ignored.
            if (listener != this) {
                return;
            }
            node = item;
            displayData();
            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            // A failure leaves the previous node and display untouched.
            if (listener == this) {
                listener = null;
            }
        }

    }

    public PodGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidgets();
    }

    public PodGridItemView(Context context) {
        this(context, null);
    }

    public void setController(PodGridItemViewController controller) {
        this.controller = controller;
    }

    public void setScid(String scid) {
        this.scid = scid;
        // Assigned before `request`, so a callback that runs during `request` still matches
        // `listener`.
        listener = new NodeListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    /**
     * The pending listener is left as is, so an outstanding reply can still set `node` afterwards.
     */
    public void recycleView() {
        controller = null;
        node = null;
    }

    public void setShowAsMine(boolean showAsMine) {
        this.showAsMine = showAsMine;
    }

    private void setupWidgets() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pod_collections_grid_item, this, true);

        image = (BadgableImageView) findViewById(R.id.image_view);
        // Placeholder shown until a node with an image arrives.
        image.setImageResource(R.drawable.vault_icon);
        ViewTouchFader.fadeViewOnTouch(image, 0.5f);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a node has been loaded and a controller set.
                if ((controller != null) && (node != null) ) {
                    controller.iconClicked(node);
                }
            }
        });

        title = (TextView) findViewById(R.id.body_text_view);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((controller != null) && (node != null) ) {
                    controller.podTitleClicked(node);
                }
            }
        });

        author_followCount = (TextView) findViewById(R.id.pgi_auth_follow);
        defaultFollowCountColors = author_followCount.getTextColors();
        // Acts like the icon; in not-mine mode `displayData` replaces this listener with one for
        // the author name.
        author_followCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((controller != null) && (node != null) ) {
                    controller.iconClicked(node);
                }
            }
        });

        lock = (ImageView) findViewById(R.id.private_lock);

    }

    private void displayData() {
        if (node != null) {
            // With no image URL, any pending Picasso load into this view is cancelled, so a stale
            // image can't replace the default icon.
            if (!node.getAbsoluteImageUrl().isEmpty()) {
                final String url = ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl())
                        .setImageSizeResource(R.dimen.explore_podThumbSize)
                        .build();
                final RequestCreator imageLoader = Picasso.with(BaseApplication.getContext()).load(url);
                imageLoader.placeholder(R.drawable.vault_icon)
                        .noFade()
                        .resizeDimen(R.dimen.explore_podThumbSize, R.dimen.explore_podThumbSize)
                        .centerInside();
                imageLoader.into(image);
            } else {
                Picasso.with(BaseApplication.getContext()).cancelRequest(image);
                image.setImageResource(R.drawable.vault_icon);
            }
            title.setText(node.getTitle());

			// The badge marks pods that are not public.
			if ( node.isPublic()) {
				image.setShowBadge(false);
			} else {
				image.setShowBadge(true);
			}
            // Reset first so the brand color from an earlier disabled node does not carry over.
            author_followCount.setTextColor(defaultFollowCountColors);
            if (showAsMine) {
                String display;
                if (!node.isEnabled()) {
                    display = "Not Published";
                    author_followCount.setTextColor(getResources().getColor(R.color.brand_color));
                } else {
                    // The follower count is both the plural quantity and the format argument, so 1
                    // and 5 pick different plural forms.
                    display = getResources().getQuantityString(R.plurals.UsersFollowingPodWithNumber,
                        node.getFollowerCount(),
                        node.getFollowerCount());
                }
                author_followCount.setText(display);
            } else {
                author_followCount.setText(node.getUserDisplayName());
                author_followCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((controller != null) && (node != null) ) {
                            controller.authorNameClicked(node);
                        }
                    }
                });


            }
            requestLayout();
            // Own pods whose data is incomplete are queued for another fetch at the lowest
            // priority.
            if (showAsMine && !node.isComplete()) {
                NodeStore.getInstance().addScidToSuperLowPriorityQueue(scid);
            }
        }
    }

}
