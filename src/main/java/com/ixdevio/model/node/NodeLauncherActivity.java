/*
 * Opens a list of nodes on the screen that suits the node at the start index. ActivityLauncher
 * collects the scids and the start index. If that node is already complete in NodeStore, it opens
 * the target screen straight away. Otherwise it starts this activity, which shows a progress bar,
 * asks NodeStore for the node and routes once the node arrives. The listener field doubles as a
 * token, and a callback acts only while it is the current listener.
 */
package com.ixdevio.model.node;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.FolderNodeActivity;
import com.ixdevio.ixdevio.lib.FullScreenNodeViewPagerActivity;
import com.ixdevio.ixdevio.lib.PodHomeScreenActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.RssFeedNodeActivity;
import com.ixdevio.stuff_from_passport_lib.model.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NodeLauncherActivity extends ActivityBasedIxdevioActivity {

	private static final String IMAGE_INDEX_EXTRA = "image_index";
	private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
	static final String SCID_EXTRA = "scid_extra";

	private ArrayList<String> scids;
	protected int nodeIndex;
	private boolean canEdit;
	
	private NodeStoreListener listener = null;

	public static ActivityLauncher getLauncher() {
		return new ActivityLauncher();
	}

	/**
	 * Builder for one launch. Scids keep the order they were added in, and startIndex must be a
	 * valid index into them by the time launch runs or this activity reads it.
	 */
	public static class ActivityLauncher {
		List<String> scids = new ArrayList<String>();
		private int startIndex = 0;

		public ActivityLauncher addScid(final String scid) {
			scids.add(scid);
			return this;
		}
		
		public ActivityLauncher setStartingIndex(final int index) {
			startIndex = index;
			return this;
		}

		/**
		 * The scids travel as a String array, and the start index goes under the same key this
		 * activity later uses to save its index.
		 */
		public Intent getIntent() {
			final Intent intent = new Intent(BaseApplication
					.getContext(), NodeLauncherActivity.class);

			final String[] scidsArray = scids.toArray(new String[scids.size()]);
			intent.putExtra(ARRAY_EXTRA, scidsArray);
			intent.putExtra(IMAGE_INDEX_EXTRA, startIndex);
			return intent;
		}

		public void launch(final Activity launchingActivty) {
		    // A node that is present and complete skips the loading screen. A missing or
		    // incomplete node goes through this activity so it can be fetched first.
		    final Node shortcutNode = NodeStore.getInstance().getNode(scids.get(startIndex));
		    if (shortcutNode != null && shortcutNode.isComplete()) {
		        launchRealActivity(launchingActivty, shortcutNode, scids, startIndex);
		    } else {
		        launchingActivty.startActivity(getIntent());
		    }
		}
	}
	
	/**
	 * Pods, folders and feeds open their own screen for this one node. Any other type opens the
	 * full-screen pager over the whole scid list, so the user can page outward from the start
	 * index.
	 */
	private static void launchRealActivity(final Activity launchingActivty,
	        final Node node, final List<String> scids, final int startIndex) {
        switch (node.getType()) {
            case Node.POD_TYPE: // pod
                PodHomeScreenActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(launchingActivty);
                break;
            case Node.FOLDER_TYPE: // folder
                FolderNodeActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(launchingActivty);
            	break;
            case Node.FEED_TYPE: // feed
                RssFeedNodeActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(launchingActivty);
                break;
            default:
                FullScreenNodeViewPagerActivity.ActivityLauncher launcher = FullScreenNodeViewPagerActivity.getLauncher();
                for (int i = 0; i < scids.size(); i++) {
                    String scid = scids.get(i);
                    launcher.addScid(scid);
                }
                launcher.setStartingIndex(startIndex);
                launcher.launch(launchingActivty);
            	break;
        }
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.small_progress_bar);
        
		// Without extras there is neither a scid list nor an index to work with, so creation fails
		// at once.
		if (getIntent().getExtras() == null) {
			throw new IllegalArgumentException();
		}

		// Try to load the index from a saved instance
		if (savedInstanceState != null) {
			// A saved index takes priority over the intent's index, so the same node is requested
			// again after the activity is recreated.
			nodeIndex = savedInstanceState.getInt(IMAGE_INDEX_EXTRA);
        } else {
            // Otherwise, try to load it from the intent
            nodeIndex = getIntent().getIntExtra(IMAGE_INDEX_EXTRA, 0);
        }
		
        scids = new ArrayList<String>(Arrays
                .asList(getIntent().getStringArrayExtra(ARRAY_EXTRA)));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so coming back to this screen requests the node again. An
		// empty scid sends no request, and the progress bar stays.
		final String scid = scids.get(nodeIndex);
		if (!scid.isEmpty()) {
		    listener = new NodeStoreListener();
		    NodeStore.getInstance().request(scid,
		            NodeStore.getGetter(scid, 0), listener);
		}
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Dropping the token makes any callback still in flight return without acting on a stopped
	    // activity.
	    listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(IMAGE_INDEX_EXTRA, nodeIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(final Node item) {
            if (listener != this) {
                return;
            }
            // The handler is bound to the looper of the thread running this callback.
            // handleMessage checks the token again because onStop may run during the delay.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (listener != NodeStoreListener.this) {
                        return;
                    }
                    // Clearing the token before routing makes this delivery the only one that
                    // acts.
                    listener = null;
                    launchRealActivity(NodeLauncherActivity.this, item, scids, nodeIndex);
                    // Finishing takes the loading screen off the back stack, and the zero
                    // transitions hide its exit.
                    finish();
                    overridePendingTransition(0, 0);
                }
            };

            //wrap in new Runnable and start it on the background thread
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 250 ms pause runs on a separate thread so the calling thread is not
                        // blocked. An interrupt only cuts the pause short, and the message is
                        // still sent.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //send a message to start transitioning 
                    handler.sendEmptyMessage(0);
                }
            };
            Thread mythread = new Thread(runnable);
            mythread.start();
        }

        @Override
        public void requestFailed(int errorCode) {
            if (listener != this) {
                return;
            }
            // On failure the token is cleared and an error dialog is shown instead of routing to
            // another screen.
            listener = null;
            final AlertDialogFragment frag = AlertDialogFragment.newInstance(
                    "Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
	    
	}
}
