/*
 * Flips a node's published state on the server. showProgress shows a spinner that cannot be
 * cancelled, under PROGRESS_FRAG_TAG. togglePublish sends a PUT with the inverted is_enabled
 * value. Both response paths look up that tag and dismiss the spinner if one is showing.
 */
package com.ixdevio.util;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.ProgressSpinnerDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONException;
import org.json.JSONObject;

public class PodNodePublisher {
	public static final String PROGRESS_FRAG_TAG = "com.ixdevio.progress";
	public static final String BM_POD_PUBLISHED		    = "com.ixdevio.pod_published";
	public static final String PODS_PUBLISHED_STATE_EXTRA 	= "com.ixdevio.PODS_PUBLISHED_STATE_EXTRA";
	public static final String SUCCESS_EXTRA				= "com.ixdevio.success";
	private final Node node;
	private final FragmentManager fm;
	
	public PodNodePublisher(Node node, FragmentManager fm){
		this.node = node;
		this.fm = fm;
	}
	
	public void showProgress(){
		Resources res = BaseApplication.getContext().getResources();
		String message = res.getString(R.string.publishing_pod_message);
		
		// The word is chosen from the current state, so an enabled node shows "Unpublishing". The
		// resource string needs a format placeholder for the word to appear.
		ProgressSpinnerDialogFragment progress = ProgressSpinnerDialogFragment.newInstance(
				String.format(message, node.isEnabled()? "Unpublishing" : "Publishing"), false);//Not cancelable
		progress.show(fm, PROGRESS_FRAG_TAG);
	}
	
	
	public void togglePublish(){
		Uri.Builder api = new Uri.Builder();
			// The path segments are n, the node's scid and _.
			api.appendEncodedPath("n")
				.appendEncodedPath(node.getScid())
				.appendEncodedPath("_");
		
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString());
			builder.setMethod(Method.PUT);
			JSONObject json = new JSONObject();
			try {
				// The request asks for the opposite of the current flag. The local node is not
				// changed until the response is merged.
				json.put("is_enabled", !node.isEnabled());
				builder.setJsonPostBody(json);
			} catch (JSONException e) {}
			
		builder.setAcceptHeader("application/vnd.ixdevio-node+json;v=1")
			   .setContentType("application/vnd.ixdevio-node.update+json");
		
		builder.setResponceListner(
				new Response.Listener<JSONObject>(){
					@Override public void onResponse(JSONObject response) {
						try {
							// The node takes the server's copy, so isEnabled shows the new state
							// only after this merge.
							node.mergeJson(response.getJSONObject("node"));
							
							DialogFragment pd = (DialogFragment) fm.findFragmentByTag(PROGRESS_FRAG_TAG);
							if(pd != null){
								pd.dismiss();
							}
						} catch (JSONException e) {}
					}});
		builder.setErrorListner(
				new Response.ErrorListener(){
					@Override public void onErrorResponse(VolleyError error) {
						// On error only the spinner is dismissed, and the node keeps its old
						// state.
						DialogFragment pd = (DialogFragment) fm.findFragmentByTag(PROGRESS_FRAG_TAG);
						if(pd != null){
							pd.dismiss();
						}
						
					}});
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
}
