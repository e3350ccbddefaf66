/*
 * Shows one text per row. recycleView inflates the layout, row_name by default, and caches its
 * R.id.name view as a keyed tag. setDataInView reads that tag back and sets the mapper's string
 * for the position.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class TitleViewCreator extends ViewCreator
{
    private final String TAG = "TitleViewCreator";

    private final int viewId;
    private final DataMapper mapper;
    private final int TITLE_VIEW_ID = R.id.name;

    public TitleViewCreator(int viewId, DataMapper mapper)
    {
        this.mapper = mapper;
        this.viewId = viewId;
    }

    /**
     * Custom layouts passed to the other constructor must contain a TextView with id name, because
     * setDataInView casts the cached tag to TextView.
     */
    public TitleViewCreator(DataMapper mapper)
    {
        this(R.layout.row_name, mapper);
    }

    @Override
    public View recycleView(View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(viewId, parent, false);
            // Runs only for new rows; a recycled row already holds this tag.
            rowView.setTag(TITLE_VIEW_ID, rowView.findViewById(TITLE_VIEW_ID));
        }
        return rowView;
    }

    @Override
    public void setDataInView(int position, View view)
    {
        TextView v = (TextView) view.getTag(TITLE_VIEW_ID);
        v.setText(mapper.getItemsDisplayString(position));
    }

    public interface DataMapper
    {
        String getItemsDisplayString(int position);
    }
}
