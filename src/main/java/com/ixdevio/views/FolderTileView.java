/*
 * Draws a grid tile for a folder node that is fetched asynchronously from NodeStore by its scid.
 * setScid starts the request, and the successful answer stores the node and calls displayData.
 * displayData fills in the title, a line with the item count and the last update, and either a
 * photo or a coloured placeholder picked by the tile's index. Taps on the tile or on its image
 * report the node's scid to the controller, but only while both a controller and a node are set.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.FuzzyDate;
import com.ixdevio.util.MyImageCache;
import com.squareup.picasso.Picasso;

public class FolderTileView extends LinearLayout {

    private Node                                node           = null;
    private TextView                            title;
    private TextView                            numItems;
    private ImageView                           image;
    private LinearLayout                        contentLayout;
    private NodeGridItemViewController          controller     = null;
    private ImageWorker                         mImageWorker   = MyImageCache.makeImageFetcher();

    /**
     * Position used only to choose the placeholder colour; displayData reads it when the store
     * answers, so it has to be set before then to take effect.
     */
    private int index = 0;
    private Store.StoreListener<Node> listener = null;


    public FolderTileView(Context context) {
        this(context, null);
    }

    public FolderTileView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupWidgets();
            // The tile and its image both report the node's scid; clicks are ignored until both a
            // controller and a node are set.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null && node != null)
                        controller.tileClicked(node.getScid());
                }
            });
    }

    /**
     * Can be called at any time, because the click listeners read the controller only when a tap
     * happens.
     */
    public void setController(NodeGridItemViewController c){
        controller = c;
    }


    public void setScid(String scid) {
        // The store holds listeners weakly, so the pending one is kept here; an answer for an
        // earlier scid is ignored.
        listener = new Store.StoreListener<Node>() {
            @Override
            public void requestSuccess(Node item) {
                if (listener == this) {
                    node = item;
                    displayData();
                }
            }

            // Failures are ignored, so the tile keeps whatever it showed before.
            @Override
            public void requestFailed(int errorCode) {
            }
        };
        // The answer arrives through the listener, which fills node and calls displayData, so
        // nothing is drawn when this call returns.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * With the controller and node cleared, both click listeners do nothing until a new node
     * arrives; the widgets keep their current content.
     */
    public void recycleView(){
        controller = null;
        node = null;
    }

    private void setupWidgets() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_module_tile, this, true);

        image = (ImageView) findViewById(R.id.tile_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null && node != null)
                    controller.tileClicked(node.getScid());
            }
        });

        title = (TextView) findViewById(R.id.tile_text);
        numItems = (TextView) findViewById(R.id.num_items_text);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    }

    private void displayData() {
        if (node == null){
            return;
        }
        int textColorId;
        title.setText(node.getTitle());

        StringBuffer numItemsText = new StringBuffer();
        int count = 0;
        // A node without a children list counts as zero, so null children give "0 Items".
        if (node.getChildren() != null) {
            count = node.getChildren().size();
        }
        numItemsText.append(count + " Items");
        // The interval text is wrapped in the localized "updated" prefix and "ago" suffix. It is
        // appended after a bullet only when the node has a last-modified value and the interval
        // string is non-empty, so the line can be just the count.
        FuzzyDate fd = new FuzzyDate();
        fd.setPreFix(getResources().getString(R.string.updated) + " ");
        fd.setPostFix(" " + getResources().getString(R.string.ago));
        if (node.getLastModified() != null && !node.getLastModified().isEmpty()) {
            String last = (String) fd.getIntervalString_String(node.getLastModified());
            if (last.isEmpty() == false) {
                numItemsText.append(" " + getResources().getString(R.string.bullet) + " " + last);
            }
        }
        numItems.setText(numItemsText.toString());

        String thumbUrl =  node.getAbsoluteImageUrl();

        // Without an image, the tile shows the folder icon centred on a coloured background, with
        // grey text for a disabled node and black text otherwise.
        if (thumbUrl.isEmpty()) {
            int circleImage;
            if (node.isEnabled() == false) {
                textColorId = Color.GRAY;
            } else {
                textColorId = Color.BLACK;
            }

            // Colours repeat every three tiles: index 0 gives module_tile_3, and index 4 gives 4 %
            // 3 = 1, which is module_tile_1. A negative index gives a negative remainder, for
            // example -2 % 3 = -2, which falls to the default module_tile_1.
            switch (index % 3) {
                case 0: circleImage = R.color.module_tile_3; break;
                case 1: circleImage = R.color.module_tile_1; break;
                case 2: circleImage = R.color.module_tile_2; break;
                default:circleImage = R.color.module_tile_1; break;
            }

            image.setImageResource(R.drawable.btn_module_folder);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setBackgroundResource(circleImage);

        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Picasso pic = Picasso.with(getContext());
            // A relative image path gets the server prefix before loading, and the image is
            // resized to the medium in-memory size and centre-cropped.
            pic.load(PassportServer.addServerIfNeeded(thumbUrl))
                    .resizeDimen(R.dimen.in_memory_image_size_medium, R.dimen.in_memory_image_size_medium)
                    .centerCrop()
                    .into(image);

            // With a photo, the text is white over the content area's black background, made
            // translucent with alpha 96 out of 255.
            textColorId = Color.WHITE;
            contentLayout.setBackgroundColor(getResources().getColor(R.color.black));
            contentLayout.getBackground().setAlpha(96);
        }

        // A disabled node dims the image to alpha 32 out of 255, whichever branch drew it.
        if (node.isEnabled() == false) {
            image.setAlpha(32);
        }
        title.setTextColor(textColorId);
        numItems.setTextColor(textColorId);
        // The title and count text may have changed length, so layout is requested again.
        requestLayout();
    }

    /**
     * Receives tile clicks as the node's scid; addFolderClicked is declared here, but this view
     * never calls it.
     */
    public interface NodeGridItemViewController {
        void tileClicked        (final String scid);
        void addFolderClicked   ();
    }
}
