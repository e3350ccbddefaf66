/*
 * Fills a folder or pod header from a Node. Title and summary padding depends on which of them is
 * present, and an edit hint appears only for editable nodes without a cover image. The cover image
 * loads once the thumbnail has been laid out, and the view count is localized. setNode does all of
 * this and has to be called before handleClick, which reads the stored node; tapping the hint logs
 * an analytics event and opens the node editor.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.EditNodeActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;

public class ContainerBannerView extends FrameLayout{
    private TextView titleText = null;
    private TextView descriptionText = null;
    private TextView descriptionTextPlaceHolder = null;
    private TextView helperText = null;
    private TextView viewCount = null;
    private ImageView folderThumb = null;

    private Node node = null;

    public ContainerBannerView(Context context) {
        this(context, null);
    }

    public ContainerBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidgets();
    }

    private void setupWidgets() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_header_folder, this, true);

        titleText = (TextView)findViewById(R.id.title);
        descriptionText = (TextView)findViewById(R.id.description);
        descriptionTextPlaceHolder = (TextView)findViewById(R.id.description_placeholder);
        helperText = (TextView)findViewById(R.id.helper_text);
        viewCount = (TextView)findViewById(R.id.view_count);
        folderThumb = (ImageView)findViewById(R.id.thumb);
    }

    public ContainerBannerView setNode(Node inNode) {
        this.node = inNode;

        // The placeholder is only hidden here, when both title and summary are empty; otherwise
        // its visibility stays as inflated.
        if (node.getSummary().isEmpty() && node.getTitle().isEmpty())
            descriptionTextPlaceHolder.setVisibility(View.GONE);

        // 10 dp converted to pixels for the screen density, for example 20 pixels at a density
        // factor of 2.
        int Padding_10dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        if (node.getSummary().isEmpty()) {
            descriptionText.setVisibility(View.GONE);
        }
        else {
            if (node.getTitle().isEmpty())
                titleText.setPadding(Padding_10dp, Padding_10dp, Padding_10dp, Padding_10dp);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(node.getSummary());
        }

        // Without a summary, the whole title row gets the padding.
        if (node.getSummary().isEmpty()) {
            findViewById(R.id.title_row).setPadding(Padding_10dp, Padding_10dp, Padding_10dp, Padding_10dp);
        }

        if (node.getTitle().isEmpty()) {
            titleText.setVisibility(View.GONE);
        }
        else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(node.getTitle());
        }

        if (!node.isCanEdit()) {
            helperText.setVisibility(View.GONE);
        }
        else {
            // The hint and its click listener are set up only for editable nodes with no image,
            // and handleClick checks the same two conditions again at tap time.
            if (node.getAbsoluteImageUrl().isEmpty()) {
                helperText.setVisibility(View.VISIBLE);

                // Type 0 is a pod
                if (node.getType() == Node.POD_TYPE) {
                    helperText.setText(R.string.edit_pod_icon);
                } else {
                    helperText.setText(R.string.edit_cover_image);
                }
                ViewTouchFader.fadeViewOnTouch(findViewById(R.id.helper_text), 0.5f);
                findViewById(R.id.helper_text).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleClick();
                    }
                });
            } else{
                helperText.setVisibility(View.GONE);
            }
        }


        // The thumbnail has no size before layout, so loading waits for a layout pass with a
        // nonzero width; the listener then removes itself, so the image loads once per setNode
        // call.
        ViewTreeObserver viewTreeObserver = folderThumb.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Wait until the thumb has been laid out so its size is known
                if (folderThumb.getWidth() != 0) {
                    folderThumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    String url = null;
                    // The image is requested at half the view size, for example 540×200 for a
                    // 1080×400 thumbnail, and Picasso resizes and center-crops to those same
                    // dimensions.
                    int scalingFactor = 2;

                    if (node.getAbsoluteImageUrl() != null && !node.getAbsoluteImageUrl().isEmpty()) {

                        url = ImageUrlBuilder
                                .makeBuilder(node.getAbsoluteImageUrl())
                                .setImageFull(true)
                                .setImageSizePixels(folderThumb.getWidth() / scalingFactor, folderThumb.getHeight() / scalingFactor)
                                .build();
                    }
                    // Falls back to the bundled banner drawable when the node has no image URL or
                    // the builder returns none; Picasso also shows that drawable while a custom
                    // image loads.
                    if (url == null || url.isEmpty()) {    // No image, go default
                        folderThumb.setImageResource(R.drawable.background_banner);
                    } else {        // Has a custom image
                        Picasso.with(folderThumb.getContext()).load(url).placeholder(R.drawable.background_banner).
                                resize(folderThumb.getWidth() / scalingFactor, folderThumb.getHeight() / scalingFactor).centerCrop().into(folderThumb);
                    }
                }
            }
        });

        StringBuilder sb = new StringBuilder();
        // Formats with the default locale's grouping, so in English 1234 gives "1,234 views" and 1
        // gives "1 view".
        sb.append(NumberFormat.getInstance().format(node.getViewCount())).append((node.getViewCount() == 1 ? " view" : " views"));
        viewCount.setText(sb.toString());

        return this;
    }

    /**
     * Acts only for editable nodes without an image, matching when the hint is shown. The context
     * is cast to Activity, so the view must live in an Activity to launch the editor for the
     * node's scid.
     */
    public void handleClick() {

        if (node.isCanEdit() && TextUtils.isEmpty(node.getAbsoluteImageUrl())) {
            MyMixPanel.newEvent("View Node Settings")
                    .setLocation("banner image edit")
                    .addNodeToProps(node)
                    .queue(getContext());

            EditNodeActivity.getLauncherForEdit(node.getScid()).launch((Activity) getContext());

        }
    }

}
