/*
 * Renders rows of an audio play queue, with a title and subtitle taken from a DataMapper, and
 * highlights the row of the track now playing. Instances come only from the Builder, which fixes
 * the layout and the mapper. recycleView inflates a row and caches its two text views as tags, and
 * setDataInView reads those tags, so a view must come from recycleView before it is bound.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class AudioQueueViewCreator extends ViewCreator{
    private final int TITLE_TEXT_VIEW_ID = R.id.title_text;
    private final int SUBTITLE_TEXT_VIEW_ID = R.id.subtitle_text;
    private final DataMapper mapper;
    private final int viewId;

    private AudioQueueViewCreator(int viewId, DataMapper mapper) {
        this.viewId = viewId;
        this.mapper = mapper;
    }

    public static Builder makeBuilder(DataMapper mapper, int viewId) {
        return new Builder(mapper, viewId);
    }

    @Override
    public View recycleView(View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(viewId, parent, false);
            // The tags are keyed by the child view ids, so setDataInView skips findViewById on
            // every bind.
            rowView.setTag(TITLE_TEXT_VIEW_ID, rowView.findViewById(TITLE_TEXT_VIEW_ID));
            rowView.setTag(SUBTITLE_TEXT_VIEW_ID, rowView.findViewById(SUBTITLE_TEXT_VIEW_ID));
            //TODO Make safe for null pointer exception when these views aren't found.

        }
        return rowView;
    }

    @Override
    public void setDataInView(final int index, View view) {
        TextView tv1 = (TextView) view.getTag(TITLE_TEXT_VIEW_ID);
        CharSequence display = mapper.getTitleTextForItem(index);
        tv1.setText(display);
        TextView tv2 = (TextView) view.getTag(SUBTITLE_TEXT_VIEW_ID);
        display = mapper.getSubtitleTextForItem(index);
        tv2.setText(display);

        //Change color of play queue if it is the currently playing item.
        if(index == mapper.getPlayingTrackIndex()) {
            view.setBackgroundColor(Color.parseColor("#333333"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            view.setBackgroundColor(Color.parseColor("#1a1a1a"));
            tv1.setTextColor(Color.parseColor("#7a7a7a"));
            tv2.setTextColor(Color.parseColor("#7a7a7a"));
        }
    }

    public static class Builder {
        private final DataMapper mapper;
        private int viewId = R.layout.row_thumb_title_subtitle_item;

        public Builder(DataMapper mapper, int viewId) {
            this.mapper = mapper;
            this.viewId = viewId;
        }

        public Builder setViewId(int viewId) {
            this.viewId = viewId;
            return this;
        }

        public AudioQueueViewCreator build() {
            return new AudioQueueViewCreator(viewId, mapper);
        }
    }


    /**
     * Supplies each index's title and subtitle text, and the index of the playing track, which is
     * compared against the index of each row being bound.
     */
    public interface DataMapper {
        public CharSequence getSubtitleTextForItem(int itemsIndex);
        public CharSequence getTitleTextForItem(int itemsIndex);
        public int getPlayingTrackIndex();

        public CharSequence getCurrentTrackUuid();
        public CharSequence getTrackUuid(int arrayIndex);
    }
}
