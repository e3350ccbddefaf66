package com.ixdevio.view_creators;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.MyImageCache;

/**
 * ViewCreator for making a row with a title and a thumbnail. The data for each row
 * comes from the data mapper.
 */
public class TitleAndThumbViewCreator extends ViewCreator
{
    private final String TAG = "TitleAndThumbViewCreator";
    private final DataMapper mapper;
    private final ImageWorker imageWorker;
    private final int viewID;
    private int thumbWidth;
    private ImageView.ScaleType thumbScaleType;


    private TitleAndThumbViewCreator(DataMapper mapper, ImageWorker imageWorker, int viewID) {
        this.mapper = mapper;
        this.imageWorker = imageWorker;
        this.viewID = viewID;
    }

    /**
     * Create a builder for making a {@link TitleAndThumbViewCreator} from
     * a data-mapper. The mapper tells the creator how to get the title,
     * thumb url and default thumb for each position.
     *
     * @param mapper
     * @return not null
     */
    public static Builder makeBuilder(DataMapper mapper)
    {
        return new Builder(mapper);
    }

    /**
     * Inflates a new row when there is no view to recycle and keeps the title
     * and thumb views in its tags.
     *
     * @param convertView may be null, a view that was built before and can be reused
     * @return not null, the root of the row view
     * @see #makeBuilder(com.ixdevio.view_creators.TitleAndThumbViewCreator.DataMapper)
     */
    @Override
    public View recycleView(View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(viewID, parent, false);
            // The title and thumb are stored as tags keyed by their ids, so any layout given to
            // setViewId must contain both albumTitle and albumThumb.
            rowView.setTag(R.id.albumTitle, rowView.findViewById(R.id.albumTitle));
            rowView.setTag(R.id.albumThumb, rowView.findViewById(R.id.albumThumb));
            ImageView thumb = (ImageView) rowView.findViewById(R.id.albumThumb);
            thumbWidth = thumb.getLayoutParams().width;
            thumbScaleType = thumb.getScaleType();
        }
        return rowView;
    }

    @Override
    public void setDataInView(int position, View view)
    {
        TextView tv = (TextView) view.getTag(R.id.albumTitle);
        tv.setText(mapper.getItemsDisplayString(position));
        ImageView iv = (ImageView) view.getTag(R.id.albumThumb);
        String url = mapper.getItemsThumbUrlString(position);
        iv.getLayoutParams().width = thumbWidth;

        // The null check comes first, so isEmpty and isYoutubeNull never receive null. Any of the
        // three conditions falls back to the mapper's default thumb.
        if (url == null || url.isEmpty() || isYoutubeNull(url))
        {
            int defaultVideoImageID = mapper.getItemsDefaultThumb(position);
            // -1 hides the thumb. Its width is set to 0 and it becomes INVISIBLE, so it keeps no
            // horizontal space.
            if(defaultVideoImageID == -1)
            {
                ViewGroup.LayoutParams vgl = iv.getLayoutParams();
                vgl.width = 0;
                iv.setLayoutParams(vgl);
                iv.clearAnimation();
                iv.setVisibility(View.INVISIBLE);
                iv.requestLayout();
                iv.requestFocus();
            }
            else
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, a quarter of the
                // pixels. For example, a 200x200 drawable becomes 100x100. CENTER then shows it
                // unscaled in the middle of the view.
                options.inSampleSize = 2;
                Resources res = BaseApplication.getContext().getResources();
                Bitmap bm =  BitmapFactory.decodeResource(res,defaultVideoImageID,options);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageBitmap(bm);
                iv.clearAnimation();
                iv.setVisibility(View.VISIBLE);
                iv.requestLayout();
            }

        }
        else
        {
            // The image worker loads the URL. Scale and visibility are reset because a recycled
            // row may still carry the state set by the fallback branches.
            this.imageWorker.loadImage(url, iv);
            iv.setScaleType(thumbScaleType);
            iv.setScaleX(1);
            iv.setScaleY(1);
            iv.clearAnimation();
            iv.setVisibility(View.VISIBLE);
            iv.requestLayout();
        }
    }

    /**
     * @param urlString
     * @return true if we don't actually want the youtube thumb
     */
    private boolean isYoutubeNull(String urlString)
    {
        boolean youtubeNULLthumb = false;
        if (urlString.toLowerCase().contains("youtube") && urlString.toLowerCase().contains("null"))
        {
            youtubeNULLthumb = true;
        }
        return youtubeNULLthumb;
    }

    /**
     * Builds a {@link com.ixdevio.view_creators.TitleAndThumbViewCreator} by chaining
     * builder functions. The content of each row is supplied by the
     * {@link com.ixdevio.view_creators.TitleAndThumbViewCreator.DataMapper}.
     */
    public static class Builder
    {
        private final DataMapper mapper;
        private int viewId = R.layout.row_thumb_plus_title;
        private ImageWorker imageWorker = null;
        /**
         * Only used when build creates the default worker. It is ignored once setImageWorker has
         * supplied a worker.
         */
        private int missingImageId = R.drawable.vault_icon;

        public Builder(DataMapper mapper)
        {
            this.mapper = mapper;
        }

        /**
         *
         * @param viewId defaults to {@link com.ixdevio.ixdevio.lib.R.layout#row_thumb_plus_title}
         * @return not null
         */
        public Builder setViewId(int viewId)
        {
            this.viewId = viewId;
            return this;
        }

        /**
         * Sets the id for the image shown when an image can't be loaded by the
         * default image worker.
         * @param missingImageId
         * @return not null
         */
        public Builder setMissimgImageId(int missingImageId)
        {
            this.missingImageId = missingImageId;
            return this;
        }

        public Builder setImageWorker(ImageWorker imageWorker)
        {
            this.imageWorker = imageWorker;
            return this;
        }

        public TitleAndThumbViewCreator build()
        {
            if (imageWorker == null)
            {
                // The default worker shows missingImageId for images that fail to load, and it
                // does not fade images in.
                imageWorker = MyImageCache.makeImageFetcher();
                imageWorker.setBrokenImage(this.missingImageId);
                imageWorker.setImageFadeIn(false);
            }
            return new TitleAndThumbViewCreator(mapper, imageWorker, viewId);
        }
    }

    public interface DataMapper
    {
        public String getItemsDisplayString(int position);

        public String getItemsThumbUrlString(int position);

        /**
         *
         * @param position
         * @return -1 to hide the thumb, or the id of the drawable used when there is no usable thumb url
         */
        public int getItemsDefaultThumb(int position);
    }
}
