/*
 * recycleView inflates row_feed_item once per new row and caches the thumb, title, summary and
 * date views as keyed tags, and setDataInView reads them back for each position. Whether a summary
 * is shown decides how many lines the title may use, and thumbnails load through the ImageWorker
 * given to the constructor.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.ixdevio.lib.R;

/**
 * View creator for RSS feed item rows: title, optional summary, date with feed title,
 * and an optional thumbnail.
 */
public class ViewCreatorForRss extends ViewCreator
{
    private final String TAG = "RssFeedViewCreator";
    private final DataMapper mapper;
    private final ImageWorker imageWorker;

    /**
     * The image worker is not checked for null; setDataInView calls loadImage on it for every row
     * with a non-null thumb url.
     */
    public ViewCreatorForRss(DataMapper mapper, ImageWorker imageWorker)
    {
        this.mapper = mapper;
        this.imageWorker = imageWorker;
    }

    @Override
    public View recycleView(View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_feed_item, parent, false);
            rowView.setTag(R.id.feed_thumb, rowView.findViewById(R.id.feed_thumb));
            rowView.setTag(R.id.article_title, rowView.findViewById(R.id.article_title));
            rowView.setTag(R.id.article_summary, rowView.findViewById(R.id.article_summary));
            rowView.setTag(R.id.article_date, rowView.findViewById(R.id.article_date));
        }
        return rowView;
    }

    @Override
    public void setDataInView(int position, View view)
    {

        TextView tv = (TextView) view.getTag(R.id.article_title);
        tv.setText(mapper.getItemsDisplayString(position));
        TextView summary = (TextView) view.getTag(R.id.article_summary);
        // Both branches set visibility and the title line limit, so a recycled row is fully reset.
        // Without a summary the title may take two lines to fill the space; with one it is held to
        // a single line.
        if (!mapper.showsSummary(position)) {
            summary.setVisibility(View.GONE);
            tv.setMaxLines(2);
        } else {
            summary.setVisibility(View.VISIBLE);
            summary.setText(mapper.getItemsSummaryString(position));
            tv.setMaxLines(1);
        }
        tv = (TextView) view.getTag(R.id.article_date);
        // Date and feed title are joined with two spaces, so "Mon" and "News" give "Mon  News".
        tv.setText(mapper.getItemsDateString(position) + "  " + mapper.getRssTitleString(position));

        ImageView iv = (ImageView) view.getTag(R.id.feed_thumb);
        // Only null hides the thumbnail; any other string, empty included, is passed to loadImage,
        // and the mapper is asked for the url a second time there.
        if (mapper.getItemsThumbUrlString(position) == null) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            imageWorker.loadImage(mapper.getItemsThumbUrlString(position), iv);
        }
    }

    public interface DataMapper
    {
        public String getItemsDisplayString(int position);

        public String getItemsDateString(int position);

        public String getItemsSummaryString(int position);

        public String getItemsThumbUrlString(int position);

        public boolean showsSummary(int position);

        public String getRssTitleString(int position);
    }
}
