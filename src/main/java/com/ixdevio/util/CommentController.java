package com.ixdevio.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.Comment;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads comments for scid page by page. Index 0 of comments is the newest; list positions map to
 * indexes in reverse from numberOfComments, so the newest is at the bottom.
 */
public class CommentController {
	private List<Comment> comments = new ArrayList<Comment>();
	private ListView view = null;
	private final String scid;
	/**
	 * -999 means the total is unknown. setNumberOfComments applies only while this is negative.
	 * The total becomes exact (comments.size()) when no next page url is returned.
	 */
	private int numberOfComments = -999;
	private String nextPageUrl = "";
	private boolean moreToGet = true;
	private final int NUMBER_COMMENTS_PER_PAGE = 30;
	/**
	 * True until the first (small) page has been loaded.
	 * 
	 * After it, a larger initial page is requested and the loop assembling
	 * the comments from that response skips the ones already loaded.
	 */
	boolean first = true;
	
	public CommentController(String scid){
		this.scid = scid;
		// A small first request gets the newest comments on screen quickly; its response triggers
		// the larger request.
		getIntialPages(10);
	}

	private void getIntialPages(int limit) {
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_").appendEncodedPath("comments")
				.appendQueryParameter("limit",  Integer.toString(limit));
		
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
				.setAcceptHeader("application/vnd.ixdevio-comments+json;v=1,application/vnd.ixdevio-errors+json")
				.setResponceListner(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// save the page and get more
						try {
							JSONArray jsonComments = response.getJSONArray("comments");
							
							int i = 0;
							// The 10 skipped here must equal the limit passed in the constructor.
							if(!first){
								//skip the 10 comments already loaded by the first request
								i = 10;
							}
							for(; i<jsonComments.length();i++){
								comments.add(new Comment(jsonComments.getJSONObject(i)));
							}
							nextPageUrl = JsonUtils.getStringIfExists(response, "next_page_url", "");
							//the next page url is blank when there are no more comments
							if(nextPageUrl.isEmpty()){
								moreToGet = false;
								numberOfComments = comments.size();
							}
							refreshAdapter();
							// view must be set before the first response arrives. Selecting
							// numberOfComments scrolls to the bottom, where the newest comment is.
							view.setSelection(numberOfComments);
							// and get more
							if(moreToGet){
								// after the first small page, reload a full initial page; later pages follow the next page url
								if(first) {
									getIntialPages(NUMBER_COMMENTS_PER_PAGE);
								} else {
									getNextPage();
								}
							}
						
							// Cleared only after the larger request is queued, so the larger
							// request's response takes the skipping branch.
							first = false;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
	public void setView(ListView view){
		this.view = view;
		if(view != null){
			view.setVerticalScrollBarEnabled(false);
		}
	}
	
	public void setNumberOfComments(int count){
		// Ignored once a count is known.
		if(numberOfComments < 0){
			// provisional count until all comments are loaded
			numberOfComments = count + 100;
		}
	}
	
	public AbsListView.OnScrollListener createScrollListener(Context context){
		return new CommentScroller(context);
	}
	
	public void AddComment(Context context, String comment) {
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getCommentBuilder(1, scid, comment);
		VolleyBall.getInstance().getQueue().add(builder.build());
		
		// Shown at index 0, the newest slot, without waiting for the server.
		comments.add(0, new Comment(comment));
		
		// update the list view
		numberOfComments++;
		refreshAdapter();
		view.setSelection(numberOfComments);
	}

	public void displayAndRefreshCountInView(Context context, TextView view, Object viewTag, boolean forceRefreshCount, boolean hideOnUndefined) {
	}

	public void removeComment(int position) {
		// find the comment to remove
		final Comment comment = getComment(position);
		
		// tell the server to remove it
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(comment.getUrl())
				.setAcceptHeader("application/vnd.ixdevio-errors+json")
				.setMethod(3)
				.setResponceListner(new Response.Listener<JSONObject>(){
					public void onResponse(JSONObject response){
						//nothing to do
			}	});
		VolleyBall.getInstance().getQueue().add(builder.build());
		
		//remove it locally
		int index = positionToCommentIndex(position);
		comments.remove(index);
		numberOfComments--;
		refreshAdapter();
	}

	public void getAllComments(Context context) {
	}
	
	public Comment getComment(int position){
		int commentIndex = positionToCommentIndex(position);
	
		return (commentIndex >= 0 && commentIndex < comments.size()) ? comments.get(commentIndex) : null;
	}
	
	/**
	 * 0 until the first response is handled. After that it is the total, including rows above the
	 * loaded comments.
	 */
	public int size(){
		//we have to account for the dup logic
		return first ? 0 : numberOfComments;
	}
	
	private int positionToCommentIndex(int position){
		// With numberOfComments 100, position 99 is index 0 (newest) and position 0 is index 99.
		// If only 40 are loaded, positions below 60 give indexes at or past comments.size().
		return numberOfComments - (position + 1);
	}
	
	private int minimumIndex(){
		// With 100 in total and 40 loaded, this is 60, or 59 while more pages remain.
		int minIndx = numberOfComments - comments.size();
		//account for next page url
		if(moreToGet) minIndx--;
		
		return minIndx;
	}
	
	private void refreshAdapter(){
		if (view != null)
			((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
	}
	
	private void getNextPage(){
		if(!nextPageUrl.isEmpty()){
			//get the next page
			ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(nextPageUrl)
					.setAcceptHeader("application/vnd.ixdevio-comments+json;v=1,application/vnd.ixdevio-errors+json")
					.setResponceListner(new Response.Listener<JSONObject>() {	
						@Override
						public void onResponse(JSONObject response) {
							//save the page in the list
							try {
								JSONArray jsonComments = response.getJSONArray("comments");
								
								for(int i = 0; i<jsonComments.length();i++){
									comments.add(new Comment(jsonComments.getJSONObject(i)));
								}

								nextPageUrl = JsonUtils.getStringIfExists(response, "next_page_url", "");
								// minimumIndex reads moreToGet.
								moreToGet = nextPageUrl.isEmpty()? false: true;
								// The rows above the loaded comments that are gone once the total is exact.
								int shift = 0;
								if(!moreToGet){
									shift = numberOfComments - comments.size();
									numberOfComments = comments.size();
								}
								
								refreshAdapter();
								// keep the same comment on screen now that the phantom rows are gone
								if(shift != 0 && view != null){
									view.setSelection(Math.max(0, view.getFirstVisiblePosition() - shift));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
			// Cleared before queuing so repeated scroll callbacks cannot request the same page
			// twice. The response sets the next url.
			nextPageUrl = "";
			VolleyBall.getInstance().getQueue().add(builder.build());
		}
	}
	
	/******************************************************
	 * Scrool Controller
	 *******************************************************/
	private class CommentScroller implements AbsListView.OnScrollListener {
		private boolean stillWaitingToSettle = true;
		private int lastIndex = 0;
		private final Context context;
		
		public CommentScroller(Context context){
			this.context = context;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//nothing to do
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// No adjustments are made until the list first shows its last row, that is, until it
			// has scrolled to the newest comment.
			if (stillWaitingToSettle) {
				// do not do any adjustments until the view has loaded
				if (totalItemCount == 0)
					return;
				else if (firstVisibleItem + visibleItemCount != totalItemCount) {
					return;
				} else {
					// we must now be settled
					stillWaitingToSettle = false;
					Log.d("commentscrolling", "~~~ settled ~~~");
					logScrollData(firstVisibleItem, visibleItemCount, totalItemCount);
					Log.d("commentscrolling", "~~~ settled ~~~");
				}
			}

			// Acts only when the top row changes, not on every callback.
			if(lastIndex != firstVisibleItem){
				lastIndex = firstVisibleItem;
				logScrollData(firstVisibleItem, visibleItemCount, totalItemCount);
				
				//those buffer lines below the top from which to get the next page
				int buffer = 60;
				// Requests the next, older page once the top visible row is within 60 rows of the
				// first loaded position.
				if((firstVisibleItem - buffer) <= minimumIndex()){
					getNextPage();
				}
				
				// Keeps the user from scrolling into rows that have no loaded comment.
				if(firstVisibleItem < minimumIndex()){
					Log.d("commentscrolling", "Restricting scrool to " + minimumIndex());
					view.setSelection(minimumIndex());
				}
			}
		}

		private void logScrollData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Log.d("commentscrolling", "scrolling - FVI:" + firstVisibleItem
					+ " VIC:" + visibleItemCount + " TIC:" + totalItemCount);
		}
	}
}
