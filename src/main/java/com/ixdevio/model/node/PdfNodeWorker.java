/*
 * Supplies fixed answers for PDF nodes: no subtype, one PDF drawable for each thumbnail size, the
 * PDF label whether or not generic text is asked for, and always complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class PdfNodeWorker extends NodeWorker {

    PdfNodeWorker () {
    }

    @Override
    int getSubtype(Node node) {

        return Node.NO_SUBTYPE;
    }

    @Override
    int getDefaultThumbSmall(Node node) {
        return R.drawable.type_icon_pdf;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_pdf;
    }

    @Override
    int getDefaultThumbLarge(Node node) {
        return R.drawable.leaf_item_pdf;
    }

    @Override
    int getDisplayText(Node node, boolean shouldBeGeneric) {
        return R.string.pdf;
    }

    @Override
    boolean isComplete(Node node) {
        return true ;
    }
}
