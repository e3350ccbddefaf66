/*
 * Shows news rows in a list, taking its count from a DataSupplier and each row's News from the
 * newsItems list, so the two must stay the same length. Until a first page is known, getCount
 * returns 0 and nothing is shown; after that an empty supplier yields a single "no activity" row
 * of view type 2. The constructor sets gotFirstPage when the supplier already holds items;
 * otherwise ActivityAdapter calls setGotFirstPage, which also refreshes the list. Rows come from
 * ActivityItemViewFactory and are rebound on every call because the list recycles them.
 */
package com.ixdevio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdevio.activity_feed.ActivityItemViewFactory;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.News;
import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedItemAdapter extends BaseAdapter {
	protected final String TAG ="ActivityFeedItemAdapter";
    protected final DataSupplier dataSupplier;
    ActivityItem_NodeView.ActivityItemNodeViewController controller = null;
    ActivityItemViewFactory factory = new ActivityItemViewFactory();;

	boolean gotFirstPage = false;
	
	private List<News> newsItems = new ArrayList<News>();

	/**
	 * Applies to every row at once; isEnabled(position) ignores the position.
	 */
	private boolean isEnabled = true;

	private String feedType = "";
	
	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public ActivityFeedItemAdapter(DataSupplier dataSupplier,List<News> newsItems) {
		this.dataSupplier = dataSupplier;
		this.newsItems = newsItems;
		if (dataSupplier != null) {
			if (dataSupplier.getCount()>0) gotFirstPage = true;
		}
	}
	
	public void setFeedType(String type){
		this.feedType = type;
	}

	public void setController(ActivityItem_NodeView.ActivityItemNodeViewController svc) {
	    this.controller=svc;
    }

	@Override
	public boolean isEnabled (int position) {
		return isEnabled;
	}

    @Override
    public int getItemViewType(int position) {
    	
    	// The empty row reports type 2; getViewTypeCount adds one to the factory's count to make
    	// room for it.
    	if( dataSupplier ==null || dataSupplier.getCount()==0 )
    		return 2;
    	
    	return factory.getViewType(newsItems.get(position).getType());
    }

    @Override
    public int getViewTypeCount() {
        return factory.getNumberOfViewTypes()+1;
    }

    public void setGotFirstPage() {
    	gotFirstPage =true;
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		// Returning 0 while loading keeps the "no activity" row from flashing before the first
		// response arrives.
		if( gotFirstPage == false) return 0;
		
		if (dataSupplier ==null || dataSupplier.getCount()==0)
			return 1;
		
		return dataSupplier.getCount();
	}

	@Override
	public Object getItem(int position) {
		return dataSupplier.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnView;
		
		if (getItemViewType(position)==2) {
			returnView = getEmptyView(position, convertView, parent);
		} else {
			returnView =   getActivityRowView(position, convertView, parent);
		}
	    if (returnView != null) {
	    	// Every row, empty or not, gets the divider colour as its background.
	    	returnView.setBackgroundResource(R.color.standard_divider_color);
	    }
	    return returnView;
	}
	
	private View getEmptyView(int position, View convertView, ViewGroup parent) {
		// try to reuse the converted view
		View empty = convertView;
		
		// if null then inflate a new one
		if (empty == null) {
			LayoutInflater inflator;
			inflator = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			empty = inflator.inflate(R.layout.footer_empty, null, false);
			((TextView)empty.findViewById(R.id.empty_text_sting)).setText(R.string.no_activity);
			empty.setOnClickListener(null);
		}
		
		return empty;

}
	
	private View getActivityRowView(int position, View convertView, ViewGroup parent) {
		// The cast relies on view-type recycling: a non-empty convertView was made by the factory
		// for the same type.
		ActivityItem_NodeView rowView = (ActivityItem_NodeView)convertView;
		
		if(rowView == null) {
			rowView = factory.makeView(parent.getContext(), getNewsItem(position).getType());
		}
		
		// Controller and news are set on each call because a recycled row may still hold another
		// position's data.
		rowView.setController(controller);
			
		rowView.setNews(getNewsItem(position));

		// An empty feed type leaves whatever type the row already had.
		if(!feedType.isEmpty())	rowView.setFeedType(feedType);

		return rowView;
	}
	 
    public News getNewsItem(int position) {
    	// Returns null for the placeholder row, where newsItems has nothing to show.
    	if (dataSupplier ==null || dataSupplier.getCount()==0)
    		return null;
    		
    	return newsItems.get(position);
    }

}
