/*
 * Renders one node as a list row with title, summary, creator name, a subtitle of relative
 * creation time and view count, a type icon and a thumbnail. Binding through NodeViewBase.setNode
 * or setScid ends in setData, which reads the shared node field and rebuilds every click listener;
 * those listeners read the field again when tapped. Pending nodes flip pendingNodeViewSwitcher to
 * its second child, hide the like and comment container and drop the row tap. Row taps reach an
 * optional NodeListItemViewController, while likes, comments and the action menu launch activities
 * from the view's Activity context.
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
import android.widget.ViewSwitcher;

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

import java.text.NumberFormat;

/**
 * NodeViewBase owns node and scid and calls setData when a node arrives; this class supplies
 * setData and recycle.
 */
public class NodeListItemView extends NodeViewBase {
    ///////////
    // Views //
    ///////////
    private TextView nodeTitle;
    private TextView nodeSummary;
    private TextView nodeLastModifiedByUser;
    /**
     * Holds the combined relative-time and view-count subtitle built in setData.
     */
    private TextView nodeLastModifiedTimestamp;
    private ImageView nodeThumb;
    /**
     * Set from node.getDefaultThumbSmall() on every bind.
     */
    private ImageView nodeTypeIcon;
    private View parentView;
    private ImageView nodeActionMenu;

	/**
	 * Used only as the view whose message queue delays the action-menu touch expansion until after
	 * layout.
	 */
	private View                infoParentView = null;
	/**
	 * setData shows child 0 for normal nodes and child 1 for pending ones.
	 */
	private ViewSwitcher		pendingNodeViewSwitcher = null ;
	private ViewGroup likeButton;
    private TextView likeCount;
    private ImageView likeIcon;
    private ViewGroup commentButton;
    private TextView commentCount;
    private ViewGroup hiddenIcon;
    private TextView durationBubble;


	////////////////
    // Controller //
    ////////////////
    public interface NodeListItemViewController{
        /**
         * Receives the bound node when a non-pending row is tapped.
         */
        void rOnItemClick(Node node);
    }

    /**
     * Stays null until setController is called, and row taps do nothing while it is null.
     */
    private NodeListItemViewController    controller                = null ;

    ///////////////
    // Listeners //
    ///////////////
    //Nothing in this list item requires any listeners besides what is defined in the parent class

    ////////////////////
    // Implementation //
    ////////////////////
    public NodeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this FrameLayout, so every
        // findViewById lookup below depends on this call coming first.
        inflater.inflate(R.layout.row_node_list_view_new,this,true);

        nodeTitle = (TextView)findViewById(R.id.nodeTitle);
        nodeSummary = (TextView)findViewById(R.id.nodeSummary);
        nodeLastModifiedByUser = (TextView)findViewById(R.id.nodeLastModifiedByUser);
        nodeLastModifiedTimestamp = (TextView)findViewById(R.id.nodeLastModifiedTimestamp);
        nodeThumb = (ImageView)findViewById(R.id.nodeThumb);
        nodeTypeIcon = (ImageView)findViewById(R.id.nodeTypeIcon);
        parentView = findViewById(R.id.comment_bubble_parent_layout);
        nodeActionMenu = (ImageView)findViewById(R.id.nodeActionMenu);

        infoParentView = findViewById(R.id.info_parent_layout);
		pendingNodeViewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
		
		likeButton = (ViewGroup)findViewById(R.id.layout_node_like_button);
		likeCount = (TextView)findViewById(R.id.like_count_text);
		likeIcon = (ImageView)findViewById(R.id.like_button_background);
		
		commentButton = (ViewGroup)findViewById(R.id.layout_node_comment_button);
		commentCount = (TextView)findViewById(R.id.comment_count_text);
		
		hiddenIcon = (ViewGroup)findViewById(R.id.layout_node_hidden_icon);
		
		durationBubble = (TextView)findViewById(R.id.duration_bubble);
	}

    public NodeListItemView(Context context) {
        // Passes null attributes, so both constructors share the same inflation and lookups.
        this(context, null);
    }

    /**
     * Expands the click area of a small view by the given amounts on each side,
     * once the big view has been laid out.
     */
    public static void expandTouchArea(final View bigView, final View smallView,
                                       final int top, final int bottom,
                                       final int right, final int left) {
        // bigView only supplies the queue; by the time the runnable runs, layout has placed
        // smallView, so its hit rect is meaningful.
        bigView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // Get the small view's bounds
                smallView.getHitRect(bounds);
                // Grow the bounds
                bounds.top -= top;
                // Each margin moves its edge outward. A menu hit rect of (300,20)-(348,68) grown
                // by 16 on every side becomes (284,4)-(364,84) in the parent's coordinates.
                bounds.left -= left;
                bounds.bottom += bottom;
                bounds.right += right;
                // A parent view holds one TouchDelegate, so setting this replaces whatever
                // delegate was there, including one from a previous bind.
                TouchDelegate touchDelegate = new TouchDelegate(bounds, smallView);
                // Let the small view's parent forward touches in the grown area
                if (View.class.isInstance(smallView.getParent())) {
                    ((View)smallView.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }
    /**
     * Restores full opacity after setAsDiabled and blanks every text field and both images, so a
     * reused row shows nothing stale until setData runs.
     */
    @Override
    public void recycle() {
        //Reset the fields
        this.setAlpha(1.0f);
        nodeTitle.setText("");
        nodeSummary.setText("");
        nodeLastModifiedByUser.setText("");
        nodeLastModifiedTimestamp.setText("");
        nodeThumb.setImageBitmap(null);
        nodeTypeIcon.setImageBitmap(null);
    }

    /**
     * Requires a non-null node, which NodeViewBase assigns before calling this. Visibility, star
     * icon, scale type, padding and switcher child are set in both branches because rows are
     * reused.
     */
    @Override
    protected void setData(){
	    
    	 ////////////////////
        // HIDDEN ICON    //
        ////////////////////
	    if(node.isEnabled()) {
	    	hiddenIcon.setVisibility(View.GONE);
	    } else {
	    	hiddenIcon.setVisibility(View.VISIBLE);
	    }
	    
        ////////////////////
        // TITLE
        ////////////////////
        nodeTitle.setText(node.getTitle());

         
        ////////////////
        // Description
        ////////////////
        nodeSummary.setText(node.getSummary());

        //////////////////////
        // User display name
        /////////////////////
        nodeLastModifiedByUser.setText(node.getCreatedByUserDisplayName());

         /////////
         // Likes
         /////////
        if (node.getIsLiked()) {
            likeIcon.setImageResource(R.drawable.star_blue);
        } else {
            likeIcon.setImageResource(R.drawable.star_white);
        }
        // Likes and comments are shown as raw integers, for example "1234", unlike the grouped
        // view count in the subtitle.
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

                // The analytics event records the target state, taken before toggling. Afterwards
                // the star and count are re-read from the node, so they reflect whatever likeNode
                // leaves on it.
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
                // Needs an Activity context for the cast. Returning true consumes the long press
                // so the click listener does not also toggle the like.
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

                // Opens comments for this node's scid using commentButton's context, which must be
                // an Activity.
                CommentActivity.getLauncher(node.getScid())
                        .launch((Activity)commentButton.getContext());
            }
        });

        ////////////////////
        // DURATION BUBBLE
        ////////////////////
        int d = node.getLength();
        // A negative length hides the bubble, while zero shows "0:00".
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
        StringBuilder displayString = new StringBuilder();
        // The relative-time part is added only for a non-null, non-empty timestamp, so a node
        // without one shows just the view count.
        if (createdAtTimestamp != null && !createdAtTimestamp.isEmpty()) {
            FuzzyDate fuzzyDate = new FuzzyDate();
        	fuzzyDate.setPostFix(" " + getResources().getString(R.string.ago));
            // When present, the subtitle starts with a space and the interval is followed by " ‧ "
            // (U+2027), which separates it from the view count appended next.
            displayString.append(" ")
	        	.append(fuzzyDate.getIntervalString_String(createdAtTimestamp))
	        	.append(" \u2027 ");
	    }
        // NumberFormat groups digits for the default locale: 1234 becomes "1,234 views" in US
        // English, exactly 1 reads "1 view", and 0 reads "0 views".
        displayString.append(NumberFormat.getInstance().format(node.getViewCount()))
        				.append((node.getViewCount()==1 ? " view" : " views"));
	    nodeLastModifiedTimestamp.setText( displayString.toString());


         ////////////////////////////////
         // Set node type icon
         ////////////////////////////////
         nodeTypeIcon.setImageResource(node.getDefaultThumbSmall());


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

        // With no image URL, the large default thumbnail is centred inside 20dp of padding. With a
        // URL, the image fills the thumbnail with no padding.
        if (imageUrl.isEmpty()){
            nodeThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 20dp becomes pixels through the display density, for example 40 px at 2.0, and the
            // int cast truncates any fraction.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            nodeThumb.setPadding(padding, padding, padding, padding);
            // Loading the default resource through Picasso, rather than setting it directly, also
            // replaces any request still pending on nodeThumb from an earlier bind.
            Picasso.with(BaseApplication.getContext())
            	.load(node.getDefaultThumbLarge())
            	.into(nodeThumb);
        } else {
            nodeThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            nodeThumb.setPadding(0, 0, 0, 0);

            // The URL requests an image sized from list_thumbnail_size, and Picasso resizes to a
            // square of that dimension and centre-crops.
            imageUrl = ImageUrlBuilder
                    .makeBuilder(imageUrl)
                    .setImageSizeResource(R.dimen.list_thumbnail_size)
                    .build();

            Picasso.with(BaseApplication.getContext())
                    .load(imageUrl)
                    .resizeDimen(R.dimen.list_thumbnail_size, R.dimen.list_thumbnail_size)
                    .centerCrop()
                    .into(nodeThumb);
        }

        // Pending nodes show the switcher's second child. The like and comment container and the
        // row tap are handled separately below.
        if (node.getIsPending()) {
           pendingNodeViewSwitcher.setDisplayedChild(1);
       } else {
           pendingNodeViewSwitcher.setDisplayedChild(0);
       }

        /////////////////////////////////////
        // Set global listeners per node
        /////////////////////////////////////
        if (!node.getIsPending()) {
            // node and controller are read when the row is tapped, so later binds and
            // setController calls are picked up without re-registering.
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
        // touchAreaSize is the amount we expand the settings button's touch area by.
        // We will grow the bounds by the same thing in all directions.
        if (node.isCanEdit()){
            // Only editable nodes get the settings_button image, but the menu stays clickable for
            // every node.
            nodeActionMenu.setImageResource(R.drawable.settings_button);
        }

        // getDimension returns pixels as a float and the cast truncates, so 16.5 px grows each
        // side by 16. Each bind posts another expansion, which replaces the parent's delegate
        // using the menu's hit rect at that time.
        expandTouchArea(infoParentView, nodeActionMenu, touchAreaSize, touchAreaSize, touchAreaSize, touchAreaSize);
        ViewTouchFader.fadeViewOnTouch(nodeActionMenu,.5f);
        nodeActionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record Mixpanel Event
                MyMixPanel.newEvent("View Node Settings")
                        .setLocation("Node list item")
                        .addNodeToProps(node)
                        .queue(NodeListItemView.this.getContext());

                // Non-editors see NodeInfoActivity for the scid, and the analytics event is queued
                // with the row's context before either launch.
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
     * Halves the opacity and detaches click listeners from the row, its four text views, both
     * images and the action menu; the like and comment buttons keep theirs. recycle resets the
     * alpha, and a later setData reinstalls the menu listener and, for non-pending nodes, the row
     * listener.
     */
    public void setAsDiabled() {
        this.setAlpha(0.5f);
        //Clear all OnClickListeners
        this.setOnClickListener(null);
        nodeTitle.setOnClickListener(null);
        nodeSummary.setOnClickListener(null);
        nodeLastModifiedByUser.setOnClickListener(null);
        nodeLastModifiedTimestamp.setOnClickListener(null);
        nodeThumb.setOnClickListener(null);
        nodeTypeIcon.setOnClickListener(null);
        nodeActionMenu.setOnClickListener(null);
    }

    public void setController(NodeListItemViewController newController){
        // Replaces any earlier controller, and null turns off tap forwarding.
        controller = newController;
    }

    /**
     * Produces m:ss from seconds. Hours are discarded by the % 3600, so 125 and 3725 both give
     * "2:05". setData never calls this with a negative length.
     */
    protected String getDuration(int length){
        Integer minutes = (length % 3600) / 60;
        StringBuilder minutesString = new StringBuilder();
        minutesString.append( (minutes).toString());

        Integer sec  = (length % 60);
        StringBuilder secondString = new StringBuilder();
        secondString.append(sec.toString());
        // Pads single-digit seconds, so 61 gives "1:01" rather than "1:1".
        if (sec < 10){
            secondString.insert(0,"0");
        }

        return (minutesString + ":" + secondString);
    }
}
