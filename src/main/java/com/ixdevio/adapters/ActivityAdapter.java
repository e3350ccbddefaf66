/*
 * Pages a news feed into a shared list as the user scrolls, on top of the CWAC EndlessAdapter.
 * When the pending row is reached, cacheInBackground sends a Volley request for the next page and
 * returns at once. The response listener appends the non-null items to the list it shares with the
 * wrapped adapter, marks that adapter as having its first page, and stops paging on a short page,
 * at the 500-item cap or on any error. Because setRunInBackground(false) is set, the listeners
 * call onDataReady themselves, and appendCachedData has nothing left to do.
 */
package com.ixdevio.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.model.node.News;
import com.ixdevio.ixdevio.lib.NetworkErrorDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.List;

public class ActivityAdapter extends EndlessAdapter {
	
	
    public static enum ParsingFor {
    	App,User,Logged
    }
    
	private final List<News> newsToParse;
	private final Uri.Builder apiBase;
	private final Activity context;
	private final int itemLimit = 500;
	private int limit = 7;
	private boolean includeActivity = true;
	
	private ActivityFeedItemAdapter adapter =null;
	
	public ActivityAdapter(Activity activity,BaseAdapter adapter,List<News> itemsToAppendTo,Uri.Builder apiBase) {
		super(adapter);
		this.context = activity;
		this.newsToParse = itemsToAppendTo;
		this.apiBase = apiBase;
		
		if(adapter instanceof ActivityFeedItemAdapter)
			this.adapter = (ActivityFeedItemAdapter)adapter;
		
		setRunInBackground(false);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// When the list is empty this is the first page and -999 is sent; otherwise the offset is
		// the paging id of the last item already held.
		int offset = -999;
		
		if(newsToParse.size() >0)
			offset = newsToParse.get(newsToParse.size()-1).getPagingId();
		
		ActivityRequest.RequestBuilder builder= ActivityRequest.getBuilder(apiBase,new Response.Listener<News[]>() {
                @Override
                public void onResponse(News[] inItems) {
            	for(int i=0;i<inItems.length;i++) {
        			if(inItems[i] !=null)
        				newsToParse.add(inItems[i]);
        		}
        		if(adapter !=null) {
        			adapter.setGotFirstPage();
        		}	
        		
        		// A page shorter than limit means the server has no more, e.g. limit 7 with 5
        		// items returned stops paging.
        		if(inItems.length<limit) stopAppending();
            	// The page is already in newsToParse here, so with limit 7 and 486 items held
            	// before the response, the size is 493 and 7+493=500 reaches itemLimit.
            	if(inItems.length+newsToParse.size() >=itemLimit) stopAppending();
            		onDataReady();
                }

        }).setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
        		if(adapter !=null) {
        			adapter.setGotFirstPage();
        		}
        		
        		// Paging stops and onDataReady still runs, so the progress row is removed instead
        		// of spinning forever.
        		stopAppending();
        		onDataReady();
        		
        		// Any exception from showing the dialog is swallowed, so the feed keeps its state
        		// even when the dialog cannot be shown.
        		try {
        			NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
        			frag.setFinishesActvity(false);
					frag.show(context.getFragmentManager(), "netwrok");
				} catch (Exception e) {
					
				}
            } 
        }).setOffset(offset)
        .setLimit(limit);
		
		VolleyBall.getInstance().getQueue().add(builder.Build());
		return true;
	}

	@Override
	protected void appendCachedData() {
		
	}
	
    @Override
    protected View getPendingView(ViewGroup parent) {
    	// The progress row sits at the end of the list while a request is outstanding.
    	View v = context.getLayoutInflater().inflate(R.layout.row_progress, null);
    	return v;
    }

	/**
	 * Sets the page size used by the next request and by the short-page test.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
