/*
 * Maps a news type string to one of two feed item view classes and hides or shows the header's
 * small card background to match.
 */
package com.ixdevio.activity_feed;

import android.content.Context;
import android.view.View;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityItemViewFactory {
    /**
     * Holds two entries, so getNumberOfViewTypes returns 2. The double-brace initialization
     * creates an anonymous subclass, which is why it declares a serialVersionUID.
     */
    public static final List<String> view_types = new ArrayList<String>() {
        private static final long serialVersionUID = 343791520778966205L;

        {
            add("HEADER_VIEW");
            add("ADDED_NODES_VIEW");
        }
    };

    public ActivityItemViewFactory() {
    }

    public ActivityItem_NodeView makeView(Context context, String type) {
        ActivityItem_NodeView view;
        int viewType = getViewType(type);

        // Type 1 gets a header plus a node row, with the header's small card background hidden;
        // every other type is a lone header with that background shown.
        if (viewType == 1) {
            view = new ActivityItemAddedNodesView(context);
            view.findViewById(R.id.activityItemHeaderView).findViewById(R.id.background_activity_small_card).setVisibility(View.GONE);
        } else {
            view = new ActivityItemHeaderView(context);
            view.findViewById(R.id.background_activity_small_card).setVisibility(View.VISIBLE);
        }

        return view;
    }

    public int getViewType(String itemType) {
        // Only ADDED_NODES and LIKED_NODE map to 1; anything else, null included, maps to 0.
        if ("ADDED_NODES".equals(itemType) || "LIKED_NODE".equals(itemType)) {
            return 1;
        }

        return 0;
    }

    public int getNumberOfViewTypes() {
        return view_types.size();
    }
}
