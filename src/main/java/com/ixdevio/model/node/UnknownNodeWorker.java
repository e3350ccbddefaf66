/*
 * Gives fixed answers for this node type: no subtype, document drawables at small, medium and
 * large sizes, the same label whether or not generic text is asked for, and a node that always
 * counts as complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

/**
 * Worker class for creating a "default" Node.
 */
class UnknownNodeWorker extends NodeWorker {

    public int getSubtype(Node node) {

        return Node.NO_SUBTYPE;
    }

    @Override
    int getDefaultThumbSmall(Node node) {
        return R.drawable.type_icon_document;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_document;
    }

    @Override
    int getDefaultThumbLarge(Node node) {
        return R.drawable.leaf_item_document;
    }

    @Override
    int getDisplayText(Node node, boolean shouldBeGeneric) {
        return R.string.unkown;
    }

    @Override
    boolean isComplete(Node node) {
        return true;
    }
}
