/*
 * Binds list rows that show a body text, two header texts, an image and a button, taking each
 * value for a row index from a DataMapper. Callers get an instance only through the Builder, which
 * holds the layout id, the mapper, an optional image worker and an optional placeholder drawable.
 * The base class getView runs recycleView and then setDataInView. recycleView inflates a new row
 * once and caches each child view as a keyed tag, and setDataInView reads those tags back, so both
 * must use the same id constants. The default header-one colours are captured once from the first
 * inflated row and shared by every later bind.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.MyImageCache;
import com.squareup.picasso.Picasso;

public class ImageAndStringsWithButtonViewCreator extends ViewCreator
{
    private final int viewId;
    private final DataMapper mapper;
    private final ImageWorker imageWorker;
    private final int nullImage;
    /**
     * Stays null until recycleView has inflated at least one row; after that it is used to undo
     * the red colour when a recycled row gets a different header-one text.
     */
    private ColorStateList headerOneDefaultColors;

    private final int HEADER_ONE_TEXT_VIEW_ID = R.id.header_one_text_view;
    private final int HEADER_TWO_TEXT_VIEW_ID = R.id.header_two_text_view;
    private final int BODY_TEXT_TEXT_VIEW_ID = R.id.body_text_view;
    private final int IMAGE_VIEW_ID = R.id.image_view;
    private final int BUTTON_ID = R.id.follow;


    /**
     * Private, so instances come only from Builder.build, which supplies an image worker when none
     * was set.
     */
    private ImageAndStringsWithButtonViewCreator(int viewId, DataMapper mapper, ImageWorker imageWorker, int nullImage)
    {
        this.viewId = viewId;
        this.mapper = mapper;
        this.imageWorker = imageWorker;
        this.nullImage = nullImage;
    }

    public static Builder makeBuilder(int viewId, DataMapper mapper)
    {
        return new Builder(viewId, mapper);
    }

    @Override
    public View recycleView(View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        // Only a null convertView leads to inflation; a recycled row is returned as-is and keeps
        // the tags set below.
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(viewId, parent, false);
            Button button = (Button) rowView.findViewById(BUTTON_ID);
            // Each child is stored under its own view id as key, which is the key setDataInView
            // uses, so binding needs no findViewById.
            rowView.setTag(BUTTON_ID, button);

            TextView textView = (TextView) rowView.findViewById(HEADER_ONE_TEXT_VIEW_ID);
            if (headerOneDefaultColors == null)
            {
                headerOneDefaultColors = textView.getTextColors();
            }
            rowView.setTag(HEADER_ONE_TEXT_VIEW_ID, textView);

            TextView textView2 = (TextView) rowView.findViewById(HEADER_TWO_TEXT_VIEW_ID);
            textView2.setTypeface(Typeface.SANS_SERIF);
            // Header two always gets link movement and black links here, so clickable spans in its
            // text respond to taps on every row.
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
            textView2.setLinkTextColor(Color.BLACK);
            rowView.setTag(HEADER_TWO_TEXT_VIEW_ID, textView2);

            TextView textView3 = (TextView) rowView.findViewById(BODY_TEXT_TEXT_VIEW_ID);
            textView3.setTypeface(Typeface.SANS_SERIF);
            rowView.setTag(BODY_TEXT_TEXT_VIEW_ID, textView3);

            ImageView imageView = (ImageView) rowView.findViewById(IMAGE_VIEW_ID);
            // This sets the image view's own unkeyed tag, which is separate from the keyed tags on
            // the row.
            imageView.setTag("nothing");
            rowView.setTag(IMAGE_VIEW_ID,imageView);
        }
        return rowView;
    }

    @Override
    public void setDataInView(int index, View view)
    {
        //TextView
        TextView tv = (TextView) view.getTag(BODY_TEXT_TEXT_VIEW_ID);
        // All three texts follow the same rule: null hides the view with GONE so it takes no
        // space, and any other value makes it visible again, which is needed because a recycled
        // row may have been hidden for an earlier index.
        CharSequence otherDisplay = mapper.getBodyTextForItem(index);
        if (otherDisplay == null)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(otherDisplay);


        }

        //TextView
        tv = (TextView) view.getTag(HEADER_ONE_TEXT_VIEW_ID);
        otherDisplay = mapper.getHeaderOneTextForItem(index);

        // Called before the null check; a null text is not an instance of SpannableStringBuilder,
        // so nothing happens for it.
        makeClickable(tv,otherDisplay);

        if (otherDisplay == null)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(otherDisplay);
            // Only the exact text "Not Published" is drawn red. Any other text restores the
            // captured layout colours; without that branch a recycled row that once showed the red
            // label would keep it.
            if(otherDisplay.equals("Not Published"))
            {
                tv.setTextColor(Color.RED);
            }
            else if (headerOneDefaultColors != null)
            {
                tv.setTextColor(headerOneDefaultColors);
            }

        }

        //TextView
        tv = (TextView) view.getTag(HEADER_TWO_TEXT_VIEW_ID);
        otherDisplay = mapper.getHeaderTwoTextForItem(index);
        makeClickable(tv, otherDisplay);

        if (otherDisplay == null)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(otherDisplay);

        }



        //imageview
        ImageView iv = (ImageView) view.getTag(IMAGE_VIEW_ID);
        String url = mapper.getImageUrlForItem(index);
        if (url == null)
        {
            // The Builder defaults nullImage to -1, so without setNullImage a missing url hides
            // the image, while a positive drawable id shows that drawable. The click listener is
            // cleared in both cases so a row does not keep the handler of an earlier item.
            if(nullImage > 0)
            {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(nullImage);
                iv.setOnClickListener(null);
            }
            else
            {
                iv.setVisibility(View.GONE);
                iv.setOnClickListener(null);
            }
        }
        else
        {
            mapper.getGetDownloadingImageID(index);

            iv.setVisibility(View.VISIBLE);
            // Picasso loads the url into the view using the application context from
            // BaseApplication.
            Picasso.with(BaseApplication.getContext()).load(url).into(iv);


            iv.setOnClickListener(mapper.getImageClicker(index));
        }


        //button
        Button button = (Button) view.getTag(BUTTON_ID);
        // Set on every bind; INVISIBLE keeps the button's layout space, unlike GONE.
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns on link tapping only when the text is a SpannableStringBuilder with at least one
     * ClickableSpan over its full length. A String or any other CharSequence type leaves the view
     * unchanged, and this method never removes a movement method that was set earlier.
     */
    private void makeClickable(TextView tv, CharSequence string)
    {
        if(string instanceof SpannableStringBuilder)
        {
            SpannableStringBuilder spannable = ((SpannableStringBuilder) string);
            if(spannable != null)
            {
                ClickableSpan[] spans = spannable.getSpans(0,spannable.length(), ClickableSpan.class);
                if(spans.length > 0)
                {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setLinkTextColor(Color.BLACK);
                }
            }
        }
    }

    public static class Builder
    {
        private final DataMapper mapper;
        private final int viewId;
        private ImageWorker imageWorker = null;
        private int nullImage = -1;

        public Builder(int viewId, DataMapper mapper)
        {
            this.mapper = mapper;
            this.viewId = viewId;
        }

        public Builder setImageWorker(ImageWorker imageWorker)
        {
            this.imageWorker = imageWorker;
            return this;
        }

        public Builder setNullImage(int nullImageId)
        {
            this.nullImage = nullImageId;
            return this;
        }

        /**
         * Without a supplied worker, build creates one through MyImageCache with vault_icon as the
         * loading image. It stores that worker in the builder field, so a second build on the same
         * builder reuses it.
         */
        public ImageAndStringsWithButtonViewCreator build()
        {
            if (imageWorker == null)
            {
                imageWorker = MyImageCache.makeImageFetcher();
                imageWorker.setLoadingImage(R.drawable.vault_icon);
            }
            return new ImageAndStringsWithButtonViewCreator(viewId, mapper, imageWorker, nullImage);
        }
    }

    /**
     * Every index passed to these methods is the index given to getView for the row.
     */
    public interface DataMapper
    {
        String getImageUrlForItem(int index);
        int getGetDownloadingImageID(int index);

        CharSequence getBodyTextForItem(int index);

        CharSequence getHeaderOneTextForItem(int index);

        CharSequence getHeaderTwoTextForItem(int index);

        void setButtonbackground(int index, Button button);

        int getButtonID(int index);

        int getButtonNewBackgroundID(int index);

        View.OnClickListener getButtonClicker(int index, Button button);

        int getButtonBackgroundID(int index);

        View.OnClickListener getImageClicker(int index);
    }

    public interface ImageManager
    {
        void setupImageView(ImageView iv, int id);
    }
}
