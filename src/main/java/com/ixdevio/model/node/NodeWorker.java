package com.ixdevio.model.node;

/**
 * Worker Class to handle Node subtype specific operations.
 */
abstract class NodeWorker {

    protected NodeWorker() {
    }

    /*
     * Extract the subtype from the Node
     */
    abstract int getSubtype(Node node);

    /*
     * Get the default thumb based on the type
     */
    abstract int getDefaultThumbSmall(Node node);
    abstract int getDefaultThumb(Node node);
    abstract int getDefaultThumbLarge(Node node);

    /**
     * Returns a string resource ID; shouldBeGeneric asks for the broad category label.
     */
    abstract int getDisplayText(Node node, boolean shouldBeGeneric) ;

    /**
     * Whether the node needs no further loading; pods check for a child list.
     */
    abstract boolean isComplete(Node node);

}
