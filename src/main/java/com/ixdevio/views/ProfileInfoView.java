/*
 * Touchable profile header with a thumbnail, a heading and one line of sub text. Only the
 * `(Context, AttributeSet)` constructor inflates the layout, finds these views and adds a touch
 * fade. `setImageUrl` loads the picture through Picasso at the header thumbnail size, or shows the
 * missing-user picture when there is no URL.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

public class ProfileInfoView extends FrameLayout {

    private ImageView thumbNail;

    private TextView headingText;

    private TextView subTextOne;

    /**
     * Neither this constructor nor the one-argument one inflates the layout, so they leave the
     * view fields unset.
     */
    public ProfileInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileInfoView(Context context) {
        super(context);
    }

    public ProfileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_profile_info_area, this, true);

        // The child views are looked up inside the first inflated child.
        View layout1 = getChildAt(0);
        thumbNail = (ImageView) layout1.findViewById(R.id.ia_thumb_view);
        headingText = (TextView) layout1.findViewById(R.id.heading_text_view);
        subTextOne = (TextView) layout1.findViewById(R.id.sub_text_one_view);
        // The whole header fades to 0.75 alpha while touched.
        ViewTouchFader.fadeViewOnTouch(this, 0.75f);
    }

    public void setImageUrl(final String url) {
        final int userNullImage = R.drawable.missing_userpic;
        // A null or empty URL shows the missing-user picture directly without starting a load.
        if ((null != url) && !url.isEmpty()) {
            // The URL goes through `PassportServer.addServerIfNeeded` before the size is added,
            // and the placeholder shows until the image loads.
            final String thumbUrl = ImageUrlBuilder.makeBuilder(PassportServer.addServerIfNeeded(url))
                    .setImageSizeResource(R.dimen.activity_header_largeThumb_size)
                    .build();
            Picasso.with(BaseApplication.getContext()).load(thumbUrl)
                    .placeholder(userNullImage)
                    .resizeDimen(R.dimen.activity_header_largeThumb_size,
                        R.dimen.activity_header_largeThumb_size)
                    .into(thumbNail);
        } else {
            thumbNail.setImageResource(userNullImage);
        }
    }

    public void setHeadingText(CharSequence text) {
        headingText.setText(text);
    }

    public void setSubTextOneText(CharSequence text) {
        subTextOne.setText(text);
    }

    public void setTextColor(int color) {
        // One color is applied to both text lines.
        headingText.setTextColor(color);
        subTextOne.setTextColor(color);
    }
}
