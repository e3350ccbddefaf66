/*
 * Shows a feed item as a header plus a horizontal row of node cards. Once the base class has
 * resolved the news item's node and pod, setData sets up the header and picks the row's nodes. A
 * LIKED_NODE item shows the liked node alone; any other item shows its children, taken from the
 * news or requested from NodeStore. addViews reuses existing cards, adding or removing cards to
 * match the count. This view acts as the cards' item controller, turning a card position into a
 * leaf click over the whole array.
 */
package com.ixdevio.activity_feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;

import java.util.List;

public class ActivityItemAddedNodesView extends ActivityItem_NodeView implements ActivityFeedNodeView.ActivityFeedNodeViewController {
    private final ActivityItemHeaderView headerView;
    private final LinearLayout linearLayout;
    LinearLayout cardViewLeftMargin;
    LinearLayout cardViewRightMargin;
    TextView actionMenu;
    /**
     * The nodes currently shown, in card order; rOnItemClicked indexes it with a card's position.
     */
    Node[] children = null;

    public ActivityItemAddedNodesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_item_view_horizontal_scroller, this, true);
        this.headerView = (ActivityItemHeaderView) findViewById(R.id.activityItemHeaderView);
        this.linearLayout = (LinearLayout) findViewById(R.id.layout_feed);
    }

    public ActivityItemAddedNodesView(Context context) {
        this(context, null);
    }

    @Override
    public void setData() {
        // The header receives the same controller, feed type and nodes as this view.
        headerView.setController(controller);
        headerView.setFeedType(feedType);
        headerView.setNewsAndNodes(news, pod, node);

        if (news.getType().equalsIgnoreCase("LIKED_NODE")) {
            // A liked pod has no card row, so the row is hidden and only the header shows.
            if (node.getType() == Node.POD_TYPE) {
                linearLayout.setVisibility(View.GONE);
            } else {
                processChildArray(new Node[]{node});
            }
        } else {
            List<Node> nodes = news.getChildrenNodes();
            if (nodes != null && !nodes.isEmpty()) {
                processChildArray(news.getChildrenNodes().toArray(new Node[0]));
            } else {
                // If this view is bound to other news before the response arrives, the result is
                // dropped so it does not appear on the wrong item.
                final Object requestedNews = news;
                NodeStore
                        .getInstance()
                        .requestMany(news.getChildren(), new NodeStore.StoreManyNodeListener() {
                            @Override
                            public void requestSuccess(Node[] items) {
                                if (news != requestedNews) {
                                    return;
                                }
                                // Fetched nodes are stored on the news item through addChild
                                // before they are shown.
                                for (short i = 0; i < items.length; i++) {
                                    news.addChild(items[i]);
                                }

                                processChildArray(items);
                            }

                            @Override
                            public void requestFailed() {

                            }
                        });
            }
        }
    }

    private void processChildArray(Node[] items) {
        children = items;
        linearLayout.setVisibility(View.VISIBLE);
        addViews(linearLayout);
    }

    /**
     * Reuses the cards already in the row. With 2 present and 4 wanted it adds 2; with 5 present
     * and 3 wanted it removes the last 2. Controllers are set only on newly created cards.
     */
    protected LinearLayout addViews(LinearLayout linearLayout) {
        int numberCurrentViews = linearLayout.getChildCount();
        int numberDesiredViews = children.length;
        int numberViewsToCreate = numberDesiredViews - numberCurrentViews;
        if (numberViewsToCreate > 0) {
            for (int i = 0; i < numberViewsToCreate; i++) {
                ActivityFeedNodeView nodeView = new ActivityFeedNodeView(getContext());
                nodeView
                        .setController(this)
                        .setMenuController(controller);

                linearLayout.addView(nodeView);
            }
        } else if (numberViewsToCreate < 0) {
            linearLayout.removeViews(numberDesiredViews, numberViewsToCreate * -1);
        }

        // Position and sibling count go first so each card has its size and padding before its
        // node is bound. pod must be set, because canEdit is read from it.
        for (int i = 0; i < numberDesiredViews; i++) {
            ActivityFeedNodeView node = (ActivityFeedNodeView) linearLayout.getChildAt(i);
            node
                    .setPositionOfSiblings(i, numberDesiredViews)
                    .setNews(news)
                    .setCanEdit(pod.isCanEdit())
                    .setNode(children[i]);
        }

        return linearLayout;
    }

    @Override
    public void rOnItemClicked(int position) {
        // Passes the whole array together with the clicked index; controller must already be set.
        controller.rOnLeafNodeClick(children, position);
    }

    @Override
    public void rOnCommentButtonClicked(Node node) {
        controller.rOnNodeComment(node);
    }
}
