/*
 * Supplies fixed folder images and the folder label, with no subtype. A folder counts as complete
 * once getChildren returns a non-null list, even an empty one, and not while that list is still
 * null.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class FolderNodeWorker extends NodeWorker {
	
	FolderNodeWorker() {
	}

	@Override
	int getSubtype(Node n) {
		// generic subtype
		return Node.NO_SUBTYPE;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		return R.drawable.type_icon_folder;
	}

	@Override
	int getDefaultThumb(Node n) {
		return R.drawable.module_folder;
	}

	@Override
	int getDefaultThumbLarge(Node n) {
		return R.drawable.leaf_item_folder;
	}

	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		return R.string.folder;
	}
	
	@Override
	boolean isComplete(Node n) {
		return n.getChildren() != null;
	}
}
