/*
 * Describes pod nodes, which use the vault icon at every size and the pod label. Completeness
 * depends only on whether the node has a children list.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class PodNodeWorker extends NodeWorker {

    PodNodeWorker () {
    }

    @Override
    int getSubtype(Node node) {

        return Node.NO_SUBTYPE;
    }

    @Override
    int getDefaultThumbSmall(Node node) {
        return R.drawable.vault_icon;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.vault_icon;
    }

    @Override
    int getDefaultThumbLarge(Node node) {
        return R.drawable.vault_icon;
    }

    @Override
    int getDisplayText(Node node, boolean shouldBeGeneric) {
        return R.string.pod;
    }

    /**
     * A fetched empty list still counts as complete; only a null children list makes the node
     * incomplete.
     */
    @Override
    boolean isComplete(Node node) {
        return (node.getChildren() != null);
    }
}
