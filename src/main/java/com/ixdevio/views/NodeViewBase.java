/*
 * Shared base for node rows. It stores the bound node and scid, takes a Node directly through
 * setNode or fetches one from NodeStore through setScid, and then calls the subclass's setData to
 * draw it.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;

public abstract class NodeViewBase extends FrameLayout {
    //////////
    // Data //
    //////////
    protected Node node;
    protected String scid;

    ///////////////
    // Listeners //
    ///////////////
    private NodeStoreListener listener = null ;
    /**
     * forScid is copied from the outer scid when setScid creates this listener, right after
     * assigning it. setScid therefore needs a non-null scid, because requestSuccess calls equals
     * on forScid.
     */
    class NodeStoreListener implements Store.StoreListener<Node>{
        private final String forScid = scid;

        @Override
        public void requestSuccess(Node item) {
            // A reused row may have been given another scid since this request.
            if (!forScid.equals(scid)) {
                return;
            }
            node = item;
            setData();
            listener = null ;
        }

        @Override
        public void requestFailed(int error) {
            listener = null;
        }
    }

    public NodeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NodeViewBase(Context context) {
        this(context, null);
    }

    public void setScid(String scid){
        this.scid = scid;
        listener = new NodeStoreListener() ;
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid,0), listener);
    }

    public void setNode(Node node){
        this.node = node;
        setData();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null ;
    }

    protected abstract void setData();
    public abstract void recycle();
}
