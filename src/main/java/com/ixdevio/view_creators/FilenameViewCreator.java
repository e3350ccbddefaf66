/*
 * Shows one file name per row. recycleView inflates the row layout (file_name by default) and
 * caches its name text view as a tag. setDataInView reads that tag and sets the text the
 * DataMapper returns for the position.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class FilenameViewCreator extends ViewCreator{
    private final String TAG = "FilenameViewCreator";
    private final int TITLE_VIEW_ID = R.id.fileName;
    private final int viewId;
    private final DataMapper mapper;

    public FilenameViewCreator(int viewId, DataMapper mapper) {
        this.mapper = mapper;
        this.viewId = viewId;
    }

    public FilenameViewCreator(DataMapper mapper) {
        this(R.layout.file_name, mapper);
    }


    @Override
    public View recycleView(View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(viewId, parent, false);
            // The tag key is the child's own id, so a view must pass through recycleView before
            // setDataInView can find its text view.
            rowView.setTag(TITLE_VIEW_ID, rowView.findViewById(TITLE_VIEW_ID));
            //TODO Make safe for null pointer exception when these views aren't found.

        }
        return rowView;
    }

    @Override
    public void setDataInView(int position, View view) {
        TextView v = (TextView) view.getTag(TITLE_VIEW_ID);
        v.setText(mapper.getFileName(position));
    }

    public interface DataMapper {
        public String getFileName(int itemsIndex);
    }
}
