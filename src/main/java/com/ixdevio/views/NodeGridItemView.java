/*
 * Renders one node as a square grid tile. The constructor inflates row_node_grid_view and keeps
 * its child views. Each bind through NodeViewBase.setNode or setScid ends in setData, which fills
 * the tile from the shared node field and rebuilds every click listener. Those listeners read the
 * field again when tapped, so they act on whichever node is bound at that moment. Row taps go to
 * an optional NodeListItemViewController, while likes, comments and the action menu launch
 * activities directly.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.CommentActivity;
import com.ixdevio.ixdevio.lib.EditNodeActivity;
import com.ixdevio.ixdevio.lib.NodeInfoActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UserListActivity;
import com.ixdevio.util.FuzzyDate;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.LikeUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

/**
 * NodeViewBase owns the node and scid fields and calls setData once a node is available; this
 * class supplies setData and recycle.
 */
public class NodeGridItemView extends NodeViewBase {
    ///////////
    // Views //
    ///////////
    private TextView nodeTitle;
    private ImageView nodeThumb;
    /**
     * Holds the like and comment buttons. Besides the row click listener, its visibility is the
     * only thing the pending state changes in this tile.
     */
    private View parentView;
    private ImageView nodeActionMenu;
    private ViewGroup likeButton;
    private TextView likeCount;
    private ImageView likeIcon;
    private ViewGroup commentButton;
    private TextView commentCount;
    private ViewGroup hiddenIcon;
    /**
     * Shows the node length as m:ss and is gone when the length is negative.
     */
    private TextView durationBubble;


    ////////////////
    // Controller //
    ////////////////
    public interface NodeListItemViewController{
        /**
         * Receives the bound node when a non-pending tile is tapped.
         */
        void rOnItemClick(Node node);
    }

    /**
     * Stays null until setController is called, and taps are ignored while it is null.
     */
    private NodeListItemViewController    controller                = null;

    ///////////////
    // Listeners //
    ///////////////
    //Nothing in this list item requires any listeners besides what is defined in the parent class

    ////////////////////
    // Implementation //
    ////////////////////
    public NodeGridItemView(Context context, AttributeSet attrs) {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so the findViewById calls below only find them after this line.
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_node_grid_view, this, true);

        nodeTitle = (TextView) findViewById(R.id.nodeTitle);
        nodeThumb = (ImageView) findViewById(R.id.nodeThumb);
        parentView = findViewById(R.id.comment_bubble_parent_layout);
        nodeActionMenu = (ImageView) findViewById(R.id.nodeActionMenu);

        likeButton = (ViewGroup) findViewById(R.id.layout_node_like_button);
        likeCount = (TextView) findViewById(R.id.like_count_text);
        likeIcon = (ImageView) findViewById(R.id.like_button_background);

        commentButton = (ViewGroup) findViewById(R.id.layout_node_comment_button);
        commentCount = (TextView) findViewById(R.id.comment_count_text);

        hiddenIcon = (ViewGroup) findViewById(R.id.layout_node_hidden_icon);

        durationBubble = (TextView) findViewById(R.id.duration_bubble);
    }

    public NodeGridItemView(Context context) {
        this(context, null);
    }

    /**
     * Expands the click area of a small view by the given amounts on each side,
     * once the big view has been laid out.
     */
    public static void expandTouchArea(final View bigView, final View smallView,
                                       final int top, final int bottom, final int right, final int left) {
        // Posting defers the work until bigView's queued layout has run, so getHitRect reads the
        // small view's laid-out position instead of zeros. bigView serves only as the queue.
        bigView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // Get the small view's bounds
                smallView.getHitRect(bounds);
                // Grow the bounds
                bounds.top -= top;
                // Top and left are reduced while bottom and right are increased, so each margin
                // pushes its edge outward. For example, a hit rect of (100,10)-(140,50) grown by
                // 16 on every side becomes (84,-6)-(156,66) in the parent's coordinates.
                bounds.left -= left;
                bounds.bottom += bottom;
                bounds.right += right;
                // A View keeps a single TouchDelegate, so the setTouchDelegate call below replaces
                // any delegate that parent already had.
                TouchDelegate touchDelegate = new TouchDelegate(bounds, smallView);
                // Let the small view's parent forward touches in the grown area
                if (View.class.isInstance(smallView.getParent())) {
                    ((View) smallView.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }
    /**
     * Undoes setAsDiabled's 0.5 alpha and blanks the title and thumbnail, so a reused tile shows
     * nothing stale before the next setData. Listeners are left for setData to replace.
     */
    @Override
    public void recycle() {
        //Reset the fields
        this.setAlpha(1.0f);
        nodeTitle.setText("");
        nodeThumb.setImageBitmap(null);
    }

    /**
     * Needs node to be non-null, since NodeViewBase calls this only after assigning node.
     * Visibility, star icon, scale type, padding and title colours are set in both branches of
     * their checks because tiles are reused, and values from the previous node would otherwise
     * stay.
     */
    @Override
    protected void setData(){
        ////////////////////
        // HIDDEN ICON    //
        ////////////////////
        if (node.isEnabled()) {
            hiddenIcon.setVisibility(View.GONE);
        } else {
            hiddenIcon.setVisibility(View.VISIBLE);
        }

        ////////////////////
        // TITLE          //
        ////////////////////
        if (!node.getTitle().isEmpty()){
            // Reached only for a non-empty title. getTitle must not return null, because isEmpty
            // is called on it.
            nodeTitle.setVisibility(View.VISIBLE);
            nodeTitle.setText(node.getTitle());
        } else {
            nodeTitle.setVisibility(View.GONE);
        }

        ///////////
        // LIKES //
        ///////////
        if (node.getIsLiked()) {
            likeIcon.setImageResource(R.drawable.star_blue);
        } else {
            likeIcon.setImageResource(R.drawable.star_white);
        }
        // Integer.toString gives the raw count with no grouping, so 1234 shows as "1234".
        likeCount.setText(Integer.toString(node.getLikes()));
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record Mixpanel Event
                MyMixPanel.newEvent("Toggle Like Node")
                        .setLocation("Node list item")
                        .addProp("is_liked", !node.getIsLiked())
                        .addNodeToProps(node)
                        .queue(v.getContext());

                // The analytics event above records the target state, read before toggling. After
                // likeNode, the icon and count are re-read from the node, so they show whatever
                // state likeNode leaves on it.
                LikeUtils.likeNode(node, !node.getIsLiked());
                if (node.getIsLiked()) {
                    likeIcon.setImageResource(R.drawable.star_blue);
                } else {
                    likeIcon.setImageResource(R.drawable.star_white);
                }
                likeCount.setText(Integer.toString(node.getLikes()));
            }
        });
        likeButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The cast requires the tile to have been created with an Activity context.
                // Returning true consumes the long press, so the click listener does not also
                // toggle the like.
                UserListActivity.getLauncher(LikeUtils.getLikersApiString(node.getScid())).launch((Activity)getContext());
                return true;
            }
        });

        // Disable haptic feedback, since we go into UserListActivity activity when long press anyway
        likeButton.setHapticFeedbackEnabled(false);

        ////////////////
        // Comments
        ///////////////
        commentCount.setText(Integer.toString(node.getCommentCount()));
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record Mixpanel Event
                MyMixPanel.newEvent("Comment Clicked")
                        .setLocation("Node list item")
                        .addNodeToProps(node)
                        .queue(v.getContext());

                // Opens comments for this node's scid. commentButton's context must be an Activity
                // for the cast.
                CommentActivity.getLauncher(node.getScid())
                        .launch((Activity) commentButton.getContext());
            }
        });

        ////////////////////
        // DURATION BUBBLE
        ////////////////////
        int d = node.getLength();
        // Negative length hides the bubble, while zero still shows "0:00".
        if (d < 0){
            durationBubble.setVisibility(View.GONE);
        } else {
            durationBubble.setVisibility(View.VISIBLE);
            durationBubble.setText(getDuration(d));
        }

        ///////////////////////
        // Set or hide subtitle
        ///////////////////////
        String createdAtTimestamp = node.getCreated();
        String displayString;
        FuzzyDate fuzzyDate = new FuzzyDate();
        fuzzyDate.setPostFix(" " + getResources().getString(R.string.ago));
        displayString = (String) fuzzyDate.getIntervalString_String(createdAtTimestamp);


        ////////////////////////////////
        // Set node image
        ////////////////////////////////

        String imageUrl;

        // Type 2 nodes use their content url as the image
        if( node.getType() == Node.PHOTO_TYPE ) {
            imageUrl = node.getAbsoluteContentUrl();
        } else {
            imageUrl = node.getAbsoluteImageUrl();
        }

        // With no URL the tile shows a centred default icon on tile_1 with a black title on a
        // transparent background. Otherwise the image fills the square and the title turns white
        // on custom_node_info_button.
        if (imageUrl.isEmpty()){
            nodeThumb.setScaleType(ImageView.ScaleType.CENTER);
            // Converts 20dp to pixels, for example 40 px at density 2.0, and the int cast drops
            // any fraction.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            nodeThumb.setPadding(padding, padding, padding, padding);
            // Cancels any Picasso load still pending for this ImageView from an earlier bind,
            // which could otherwise replace the default icon when it finished.
            Picasso.with(BaseApplication.getContext()).cancelRequest(nodeThumb);
            nodeThumb.setImageResource(node.getDefaultThumb());
            nodeThumb.setBackgroundResource(R.drawable.tile_1);
            nodeTitle.setTextColor(getResources().getColor(R.color.black));
            nodeTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            nodeThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            nodeThumb.setPadding(0, 0, 0, 0);

            // The URL asks for an image sized from new_row_height, and Picasso then resizes the
            // result to a square of that same dimension and centre-crops it.
            imageUrl = ImageUrlBuilder
                    .makeBuilder(imageUrl)
                    .setImageSizeResource(R.dimen.new_row_height)
                    .build();

            Picasso.with(BaseApplication.getContext())
                .load(imageUrl)
                .resizeDimen(R.dimen.new_row_height, R.dimen.new_row_height)
                .centerCrop()
                .into(nodeThumb);
            nodeTitle.setTextColor(getResources().getColor(R.color.white));
            nodeTitle.setBackgroundResource(R.drawable.custom_node_info_button);
        }

        /////////////////////////////////////
        // Set global listeners per node
        /////////////////////////////////////
        if (!node.getIsPending()) {
            // node and controller are read at tap time, not when the listener is set, so later
            // binds and setController calls take effect without re-registering.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(controller != null) controller.rOnItemClick(node);
                }
            });
        } else {
            // Remove all click listeners so none work,
            setOnClickListener(null);
        }

        ////////////////////////////////////////
        // If a node is pending, then hide the parent view,
        // which contains things like comments and likes
        ////////////////////////////////////////////////
        if (node.getIsPending()) {
            parentView.setVisibility(View.GONE);
        } else {
            parentView.setVisibility(View.VISIBLE);
        }

        /////////////////////////////////////
        // Settings button
        ////////////////////////////////////
        int touchAreaSize = (int) getResources().getDimension(R.dimen.standard_margin);
        // Only editable nodes switch to the settings_button image, but the menu gets a click
        // listener for every node.
        if (node.isCanEdit()){
            nodeActionMenu.setImageResource(R.drawable.settings_button);
        }

        ViewTouchFader.fadeViewOnTouch(nodeActionMenu, .5f);
        nodeActionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record Mixpanel Event
                MyMixPanel.newEvent("View Node Settings")
                        .setLocation("Node list item")
                        .addNodeToProps(node)
                        .queue(NodeGridItemView.this.getContext());

                // Nodes the user cannot edit open NodeInfoActivity for the scid, and the analytics
                // event is queued with the tile's own context before either launch.
                if (!node.isCanEdit()) {
                    NodeInfoActivity.getLauncher()
                            .setPodScid(node.getScid())
                            .launch((Activity) getContext());
                } else 
                {
                    //if the user can edit this node, open the editor instead of the node info view
                    EditNodeActivity.getLauncherForEdit(node.getScid())
                            .launch((Activity)getContext());
                }
            }
        });
    }

    /**
     * Dims the tile to half opacity and detaches click listeners from the tile, title, thumbnail
     * and action menu, while the like and comment buttons keep theirs. recycle restores the alpha,
     * and the next setData reinstalls the menu listener and, for non-pending nodes, the row
     * listener.
     */
    public void setAsDiabled() {
        this.setAlpha(0.5f);
        //Clear all OnClickListeners
        this.setOnClickListener(null);
        nodeTitle.setOnClickListener(null);
        nodeThumb.setOnClickListener(null);
        nodeActionMenu.setOnClickListener(null);
    }

    public void setController(NodeListItemViewController newController){
        // Replaces any earlier controller, and passing null stops tap forwarding.
        controller = newController;
    }

    protected String getDuration(int length){
        // Formats seconds as m:ss. Minutes come from the remainder after whole hours, so hours
        // never appear: 125 gives 2 and 5, shown as "2:05", and 3725 also gives "2:05". setData
        // calls this only with length >= 0.
        Integer minutes = (length % 3600) / 60;
        StringBuilder minutesString = new StringBuilder();
        minutesString.append( (minutes).toString());

        Integer sec  = (length % 60);
        StringBuilder secondString = new StringBuilder();
        secondString.append(sec.toString());
        // Single-digit seconds get a leading zero, so 7 seconds reads "0:07" rather than "0:7".
        if (sec < 10){
            secondString.insert(0,"0");
        }

        return (minutesString + ":" + secondString);
    }
}
