/*
 * Shows the users who follow one node, named by an scid passed in through the fragment arguments.
 * newInstance stores the scid in a Bundle, and onCreate reads it back and asks NodeStore for the
 * node. When the store answers, NodeStoreListener puts the node's following users into the
 * inherited users field and starts paging with the followers header constant. comingOnScreen only
 * asks the inherited paging adapter to redraw.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;

public class PodHomeScreenFollowersListFragment extends UserListFragment {
	
	//====================================
	// Static extras keys
	//====================================
	
	static final String SCID_EXTRA = "scid_extra";
	
	//====================================
	// Instance variables
	//====================================
	
	String scid;
	
	NodeStoreListener listener = null;
	
	//====================================
	// Static constructors
	//====================================
	
	public static PodHomeScreenFollowersListFragment newInstance(String scid) {
		PodHomeScreenFollowersListFragment f = new PodHomeScreenFollowersListFragment();
		Bundle args = new Bundle();
		args.putString(SCID_EXTRA, scid);
		f.setArguments(args);
		return f;
	}
	
	//=============================================
	// PodHomeScreenFragment.Fragment interface
	//=============================================
	
	@Override
	public void comingOnScreen() {
		pagingAdapter.notifyDataSetChanged();
	}
	
	//==========================
	// Activity lifecycle callbacks
	//==========================
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments() returns null unless setArguments was called, so this fragment must be
        // built through newInstance.
        scid = getArguments().getString(SCID_EXTRA);
        
    	// preload the list of followers
        listener = new NodeStoreListener();
		NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }
    
    //==========================================
    // Listeners
    //==========================================
    
    class NodeStoreListener implements Store.StoreListener<Node> {
		@Override
		public void requestSuccess(Node item) {
			// The inherited users list is replaced as a whole on each successful answer, before
			// paging starts.
			users = item.getUsersFollowing();
			startPaging(UserListAdapterPaging.ACCEPT_HEADER_FOLLOWERS);
		}

		@Override
		public void requestFailed(int errorCode) {
		}		
    	
    }
	
}
