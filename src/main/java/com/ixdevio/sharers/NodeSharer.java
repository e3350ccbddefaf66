/*
 * Shares a node through the system share chooser. The constructor asks NodeStore for the node by
 * scid. On success the listener stores the node and calls share(), which builds a plain-text
 * ACTION_SEND intent with the node title as the subject and a short phrase plus the full profile
 * URL as the body. A failed request only drops the listener, and nothing is shared.
 */
package com.ixdevio.sharers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.IxdevioServer;

public class NodeSharer {
	final String scid;
	final Activity launchingActivity;
	/**
	 * Assigned only by the listener on a successful request; share() reads it.
	 */
	private Node node;

	public NodeSharer(String scid, Activity activity) {
		this.scid = scid;
		this.launchingActivity = activity;
		listener = new NodeStoreListener();

		// The request starts at construction, and sharing follows automatically when the store
		// reports success; callers need no further step.
		NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);

	}

	public void share() {

		PersistedData.makePersistedData().setSeenPodsCount(1000).commit();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String subject = node.getTitle();
		String shareText = IxdevioServer.getFullUrl(node.getProfileUrl());
		Resources res = BaseApplication.getContext().getResources();
		String extraText_1;
		// The body is the check_out_this text, then the lowercased type word (the node's display
		// text, or the generic item text for an unknown type), then on_ixdevio and a colon, a
		// blank line, and the URL.
		if (node.getType() != Node.UNKNOWN_TYPE) {
			extraText_1 = res.getText(R.string.check_out_this) + " " + res.getText(node.getDisplayText(true)).toString().toLowerCase() + " "
					+ res.getText(R.string.on_ixdevio) + ":\n\n";
		} else {
			extraText_1 = res.getText(R.string.check_out_this) + " " + res.getText(R.string.item).toString().toLowerCase() + " " + res.getText(R.string.on_ixdevio) + ":\n\n";
		}
		String textToShare = extraText_1 + shareText;
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		sendIntent.setType("text/plain");
		
		String title;
		// The chooser title quotes the node title when there is one, and otherwise falls back to
		// the lowercased type text.
		if(subject.equals(""))
			title = res.getText(R.string.share) + " " + res.getText(node.getDisplayText(true)).toString().toLowerCase() + " " + res.getText(R.string.via);  
				
		else
			title = res.getText(R.string.share) + " \"" + subject + "\" " + res.getText(R.string.via);
		
		launchingActivity.startActivity(Intent.createChooser(sendIntent, title));
	}

	/**
	 * Cleared after the request answers, whether it succeeded or failed.
	 */
	private NodeStoreListener listener = null;

	class NodeStoreListener implements Store.StoreListener<Node> {

		@Override
		public void requestSuccess(Node item) {
			// Set before share() because share reads node.
			node = item;
			share();
			listener = null;
		}

		@Override
		public void requestFailed(int errorCode) {
			listener = null;
		}
	}
}
