/*
 * Supplies fixed presentation for audio nodes. It has one music image at each of the three
 * thumbnail sizes and the track label in either format, with no subtype, and every audio node
 * reports itself complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class AudioNodeWorker extends NodeWorker {

	AudioNodeWorker() {
	}

	@Override
	int getSubtype(Node n) {
		// generic subtype
		return Node.NO_SUBTYPE;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		return R.drawable.type_icon_music;
	}

	@Override
	int getDefaultThumb(Node n) {
		return R.drawable.module_music;
	}
	
	@Override
	int getDefaultThumbLarge(Node n) {
		return R.drawable.leaf_item_music;
	}

	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		return R.string.track;
	}

	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
