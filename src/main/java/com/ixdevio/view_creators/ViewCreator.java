package com.ixdevio.view_creators;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewCreator
{
    /**
     * Creates or recycles the view for the given index, then populates it with
     * the data for that index.
     */
    public View getView(final int index, final View convertView, final ViewGroup parent)
    {
        // The view must be recycled before it is filled, because setDataInView reads the tags that
        // recycleView sets.
        View view = recycleView(convertView, parent);
        setDataInView(index, view);

        return view;
    }

    public abstract View recycleView(View convertView, ViewGroup parent);

    public abstract void setDataInView(int index, View view);
}
