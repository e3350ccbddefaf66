/*
 * Like button for a node: it inflates the star-and-count layout into itself and fades while
 * touched, and setNode then binds the node's state and handlers. A tap flips the star, queues an
 * analytics event and shows the count that LikeUtils.likeNode returns; a long press opens the list
 * of users who liked the node.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UserListActivity;
import com.ixdevio.util.LikeUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;

public class LikesView extends LinearLayout {

    /**
     * Passes null attributes so both constructors share the inflation, the layout params and the
     * touch fade.
     */
    public LikesView(Context context) {
        this(context, null);
    }

    public LikesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_like_button_hb_new, this, true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        ViewTouchFader.fadeViewOnTouch(this, .5f);
    }

    /**
     * Expects a non-null node; the star image and the count show the node's state at bind time.
     */
    public void setNode(final Node node)
    {
        if (node.getIsLiked())
            ((ImageView)findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_blue);
        else
            ((ImageView)findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_gray);
        ((TextView)findViewById(R.id.like_count_text)).setText(Integer.toString(node.getLikes()));

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // update UI
                // force the current state to pass to LikeUtils functions on the button click.
                boolean existingState = node.getIsLiked();
                if (existingState)
                    ((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_gray);
                else
                    ((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_blue);
                // The count shown afterwards comes from likeNode's return value, not from a local
                // increment.
                MyMixPanel.newEvent("Toggle Like Node")
                        .setLocation("headerbar")
                        .addProp("is_liked", !existingState)
                        .addNodeToProps(node)
                        .queue(v.getContext());
                ((TextView)v.findViewById(R.id.like_count_text)).setText(Integer.toString(LikeUtils.likeNode(node,!existingState)));
            }
        });
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Casts the context to Activity, so the view must be created with an activity
                // context.
                UserListActivity.getLauncher(LikeUtils.getLikersApiString(node.getScid())).launch((Activity)getContext());
                return true;
            }
        });
        // Turns off the default haptic feedback, so a long press gives no vibration.
        this.setHapticFeedbackEnabled(false);
    }
}
