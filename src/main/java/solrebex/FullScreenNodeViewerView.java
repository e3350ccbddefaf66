/*
 * Base for the per-type full-screen viewers: the fragment hands it the node, forwards back
 * navigation to it, and signals when it becomes visible or hidden so it can acquire and release
 * resources.
 */
package solrebex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixdevio.model.node.Node;

public abstract class FullScreenNodeViewerView extends FrameLayout
{
    public FullScreenNodeViewerView(Context context)
    {
        this(context, null);
    }

    public FullScreenNodeViewerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public abstract void setNode(Node inNode);
    public abstract boolean canGoBack();
    public abstract void goBack();    
    public abstract void rOnViewVisible();
    public abstract void rOnViewNotVisible();
}
