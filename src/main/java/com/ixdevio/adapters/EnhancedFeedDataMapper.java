package com.ixdevio.adapters;

import android.content.Context;

import com.ixdevio.model.node.News;

import java.util.List;

/**
 * DataSupplier over the caller's own news list. The list is not copied, so changes to it show
 * up in the count and items at once.
 */
public class EnhancedFeedDataMapper implements DataSupplier {

    private final List<News> newsItems;

    public EnhancedFeedDataMapper(Context context, List<News> newsItems) {
        this.newsItems = newsItems;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return newsItems.get(position);
    }
}
