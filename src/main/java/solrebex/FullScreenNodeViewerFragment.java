/*
 * Shows one node full screen. The fragment reads its scid from its arguments, asks the node store
 * for the node on creation, and shows a progress bar until the node arrives. It then swaps in a
 * viewer view chosen by the node's type. The host pushes visibility down through rOnResumeFragment
 * and rOnPauseFragment, and the onScreen flag lets a viewer built after resume still be told it is
 * visible.
 */
package solrebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;

public class FullScreenNodeViewerFragment extends Fragment
{
    protected static final String SCID_EXTRA = "com.ixdevio.scid_extra";

    protected String scid;
    protected Node node = null;
    private Node []siblings = null;
    FullScreenNodeViewerView view;
    FrameLayout frame;
    private boolean onScreen = false;
    
    public static FullScreenNodeViewerFragment makeFullScreenFragment(String scid)
    {
        FullScreenNodeViewerFragment f = new FullScreenNodeViewerFragment();
        Bundle b = new Bundle();
        b.putString(SCID_EXTRA, scid);
        f.setArguments(b);
        // A retained instance keeps scid and node across activity recreation, so onCreateView only
        // has to rebuild the frame and reattach the cached node.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scid = getArguments().getString(SCID_EXTRA);
        requestNode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(view != null)
            view.rOnViewNotVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        frame = new FrameLayout(getActivity());
        View view = inflater.inflate(R.layout.fullscreen_progress_bar, null);
        frame.addView(view);
        // The node may have arrived before any view existed; setNode then only cached it, so the
        // viewer is built here instead.
        if(node != null)
            setNode(node);
        return frame;
    }
    
    private class NodeStoreListener implements Store.StoreListener<Node>
    {

        @Override
        public void requestSuccess(Node item)
        {
            // Clearing the listener lets a later requestNode call issue a new request; both
            // outcomes clear it.
            listener = null;
            setNode(item);
        }

        @Override
        public void requestFailed(int errorCode)
        {
            listener = null;            
        }
        
    }
    
    protected NodeStoreListener listener = null;
    public void requestNode() {
        // While a request is in flight the listener is non-null, so repeated calls do not start
        // duplicate requests.
        if(listener == null) {
            listener = new NodeStoreListener();
            NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0),listener);
        }
    }
    protected void setNode(Node inNode)
    {
        
        node = inNode;
        // Without an activity or frame the node is only stored; onCreateView applies it once the
        // frame exists.
        if(getActivity() == null || frame == null)
            return;
        
        // pick the viewer by node type
        switch(inNode.getType())
        {
        case Node.AUDIO_TYPE:
            view = new FullScreenNodeViewer_audio(getActivity());
            break;
        case Node.PHOTO_TYPE:
            view = new FullScreenNodeViewer_photo(getActivity());
            break;
        case Node.LINK_TYPE:
            view = new FullScreenNodeViewer_link(getActivity());
            break;
        default:
            view = new FullScreenNodeViewer_basic(getActivity());
            break;
        }
        
        view.setNode(inNode);
        frame.removeAllViews();
        frame.addView(view);    
        // A newly built viewer starts out not visible, so the resume signal is sent again if the
        // fragment is already on screen.
        if(onScreen)
            this.rOnResumeFragment();
    }
    public boolean canGoBack() {
        // Requires a node to have been set, because view stays null until setNode builds a viewer.
        return view.canGoBack();
    }
    
    public void goBack() {
        view.goBack();
    }
    
    // pass onPause down
    public void rOnPauseFragment()
    {
        onScreen = false;
        if(view != null)
            view.rOnViewNotVisible();
    }
    
    public void rOnResumeFragment()
    {
        onScreen = true;
        if(view != null)
            view.rOnViewVisible();
    }   
}
