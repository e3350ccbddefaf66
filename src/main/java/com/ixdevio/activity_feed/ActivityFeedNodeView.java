/*
 * Shows one node as a card in a horizontal row of an activity feed item: an image, title, type
 * label, like and comment counts, a duration bubble, a hidden marker and a popup action menu. The
 * owner calls setPositionOfSiblings first, which sizes the image and sets padding from the card's
 * place in the row. It then calls the other setters and hands over the node. setData reads the
 * base class's node field and uses the width and height that calcSize stored. Clicks on the image
 * and the comment button go to the item controller, while share, unfollow, edit and delete go to
 * the menu controller.
 */
package com.ixdevio.activity_feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.ActivitiesActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UserListActivity;
import com.ixdevio.util.LikeUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.NodeViewBase;
import com.squareup.picasso.Picasso;

class ActivityFeedNodeView extends NodeViewBase {

    /**
     * Ten density-independent pixels converted to pixels once, at construction. calcSize truncates
     * it to int before multiplying, so at a density of 3.0 it is 30, and four of them make 120.
     */
    private final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    private final ImageView imageView;
    private final TextView contentItemName;
    private final TextView contentItemType;
    private final ImageView contentTypeImage;
    private final TextView durationBubble;
    private final TextView actionMenu;
    /**
     * Receives the menu actions share, unfollow, edit and delete. Every use is null-checked, so a
     * card with no menu controller ignores those choices.
     */
    protected ActivityItem_NodeView.ActivityItemNodeViewController controller = null;
    /**
     * Receives image clicks, the Open menu entry and comment clicks. The position passed to it is
     * this card's index among its siblings.
     */
    private ActivityFeedNodeViewController itemController = null;
    /**
     * Stays -1 until setPositionOfSiblings runs; an unset sibling count of -1 falls into the
     * default case of calcSize.
     */
    private int position = -1;
    private int numberOfSiblings = -1;
    private boolean canEdit = false;
    private News news = null;
    private ViewGroup likeButton;
    private ViewGroup commentButton;
    private ImageView likeIcon;
    private ViewGroup hiddenIcon;
    private TextView likeCount;
    private TextView commentCount;
    /**
     * Image size in pixels, set by calcSize and passed to Picasso's resize; both are 0 until
     * setPositionOfSiblings has run.
     */
    private int width = 0;
    private int height = 0;
    public ActivityFeedNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is inflated with attach set to true, so its views become children of this
        // view and the findViewById calls below can reach them.
        LayoutInflater inflater = (LayoutInflater) BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_item_view_content_new, this, true);
        imageView = (ImageView) findViewById(R.id.content_item_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the item controller is only set through setController and may be
                // absent.
                if (itemController != null) {
                    itemController.rOnItemClicked(position);
                }
            }
        });
        contentItemName = (TextView) findViewById(R.id.content_item_name);
        contentItemType = (TextView) findViewById(R.id.content_item_type);
        contentTypeImage = (ImageView) findViewById(R.id.content_type_image);
        likeButton = (ViewGroup) findViewById(R.id.layout_node_like_button);
        likeCount = (TextView) findViewById(R.id.like_count_text);
        likeIcon = (ImageView) findViewById(R.id.like_button_background);
        commentButton = (ViewGroup) findViewById(R.id.layout_node_comment_button);
        commentCount = (TextView) findViewById(R.id.comment_count_text);
        durationBubble = (TextView) findViewById(R.id.duration_bubble);
        hiddenIcon = (ViewGroup) findViewById(R.id.layout_node_hidden_icon);
        actionMenu = (TextView) findViewById(R.id.action_menu);
    }

    public ActivityFeedNodeView(Context context) {
        this(context, null);
    }

    @Override
    public void recycle() {

    }

    @Override
    protected void setData() {
        String imageUrl;
        // Photo nodes show their content itself; every other node type shows its thumbnail image.
        if (node.getType() == Node.PHOTO_TYPE) {
            imageUrl = node.getAbsoluteContentUrl();
        } else {
            imageUrl = node.getAbsoluteImageUrl();
        }

        // This view can be bound again to another node, so the 60dp padding from the fallback
        // branch is cleared before a remote image is loaded.
        if (!imageUrl.isEmpty()) {
            imageView.setPadding(0, 0, 0, 0);
            // Loads at exactly the width and height calcSize chose, cropped to fill, and shows the
            // default background colour until the image arrives.
            Picasso.with(BaseApplication.getContext())
                    .load(imageUrl)
                    .resize(width, height)
                    .centerCrop()
                    .placeholder(R.color.content_item_default_background)
                    .into(imageView);
        } else {
            // With no image URL, the node type's large default thumbnail is centered and inset by
            // 60dp above and below.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            imageView.setPadding(0, padding, 0, padding);
            imageView.setImageResource(node.getDefaultThumbLarge());
        }

        contentItemName.setText(node.getTitle());

        contentItemType.setText(node.getDisplayText(false));

        contentTypeImage.setImageResource(node.getDefaultThumbSmall());

        // A blue star marks a node the user has liked, a white star one they have not.
        if (node.getIsLiked()) {
            likeIcon.setImageResource(R.drawable.star_blue);
        } else {
            likeIcon.setImageResource(R.drawable.star_white);
        }

        likeCount.setText(Integer.toString(node.getLikes()));
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The event records the state being switched to, the negation of the current one,
                // before the like call changes it.
                MyMixPanel.newEvent("Toggle Like Node")
                        .setLocation("Activity Feed")
                        .addProp("is_liked", !node.getIsLiked())
                        .addNodeToProps(node)
                        .queue(v.getContext());
                // The icon and count are read again from the node after likeNode returns, so they
                // show whatever state the node holds at that point.
                LikeUtils.likeNode(node, !(node.getIsLiked()));
                if (node.getIsLiked()) {
                    likeIcon.setImageResource(R.drawable.star_blue);
                } else {
                    likeIcon.setImageResource(R.drawable.star_white);
                }

                likeCount.setText(Integer.toString(node.getLikes()));
            }
        });
        likeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the list of users who liked this node; the cast requires this
                // view to sit in an Activity context. Returning true consumes the press so no
                // click follows it.
                UserListActivity.getLauncher(LikeUtils.getLikersApiString(node.getScid())).launch((Activity) getContext());
                return true;
            }
        });
        likeButton.setHapticFeedbackEnabled(false);

        commentCount.setText(Integer.toString(node.getCommentCount()));
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the item controller and the bound node must be present before a comment
                // request is forwarded.
                if (itemController != null && node != null) {
                    itemController.rOnCommentButtonClicked(node);
                }
            }
        });

        final int duration = node.getLength();
        // A negative length means the node has no duration, so the bubble is hidden; zero or more
        // is shown through getDuration.
        if (duration < 0) {
            durationBubble.setVisibility(GONE);
        } else {
            durationBubble.setVisibility(VISIBLE);
            durationBubble.setText(getDuration(duration));
        }

        // Nodes that are not enabled show the hidden marker.
        if (node.isEnabled()) {
            hiddenIcon.setVisibility(GONE);
        } else {
            hiddenIcon.setVisibility(VISIBLE);
        }

        actionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View view) {
                // A fresh menu is built on each tap, anchored to the action menu view.
                PopupMenu popupMenu = new PopupMenu(BaseApplication.getContext(), actionMenu);
                popupMenu.inflate(R.menu.activity_actions_added_content);
                popupMenu.getMenu().findItem(R.id.menu_unfollow);

                MenuItem editNode = popupMenu.getMenu().findItem(R.id.menu_edit);
                // Edit and delete are only ever made visible here, and only when canEdit is true;
                // otherwise they keep the visibility set in the menu resource.
                if (editNode != null && canEdit) {
                    editNode.setVisible(true);
                }

                MenuItem deleteNode = popupMenu.getMenu().findItem(R.id.menu_delete);
                if (deleteNode != null && canEdit) {
                    deleteNode.setVisible(true);
                }

                // The delete entry is titled with the delete_node string, a space, and the node's
                // display-text string resource.
                MenuItem deleteTitle = popupMenu.getMenu().findItem(R.id.menu_delete);
                if (deleteTitle != null) {
                    deleteTitle.setTitle(
                            BaseApplication.getContext().getString(R.string.delete_node)
                                    + " " + BaseApplication.getContext().getString(node.getDisplayText(true)));
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        //handle menu item
                        int i = menuItem.getItemId();
                        // Open requires the item controller; every other action requires the menu
                        // controller. Unfollow also needs news,
                        // whose subject is the user being unfollowed.
                        if (i == R.id.menu_open) {
                            if (itemController != null) {
                                itemController.rOnItemClicked(position);
                            }
                        } else if (i == R.id.menu_share
                                ) {
                            if (controller != null) {
                                controller.rOnNodeShare(node);
                            }
                        } else if (i == R.id.menu_unfollow) {
                            if (controller != null && news != null) {
                                controller.rOnUserFollow(news.getSubject(), false);
                            }
                        } else if (i == R.id.menu_edit
                                ) {
                            if (controller != null) {
                                controller.rOnNodeEdit(node);
                            }
                        } else if (i == R.id.menu_delete
                                ) {
                            if (controller != null) {
                                // Clicks on this card are cut off before the delete request, so
                                // the node being deleted cannot be opened or acted on again from
                                // this card.
                                disableClicking();
                                controller.rOnNodeDelete(node);
                            }
                        }
                        // Returning true marks every menu item click as handled.
                        return true;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Clears the click listeners on the card and on its image, labels, duration bubble and action
     * menu; the like and comment buttons keep theirs.
     */
    private void disableClicking() {
        this.setOnClickListener(null);
        imageView.setOnClickListener(null);
        contentTypeImage.setOnClickListener(null);
        contentItemName.setOnClickListener(null);
        contentItemType.setOnClickListener(null);
        actionMenu.setOnClickListener(null);
        durationBubble.setOnClickListener(null);
    }

    /**
     * Must run before the node is bound. It stores the index and sibling count, sizes the image
     * through calcSize, and sets padding. Returns this for chaining.
     */
    public ActivityFeedNodeView setPositionOfSiblings(int position, int numberOfSiblings) {
        this.position = position;
        this.numberOfSiblings = numberOfSiblings;

        calcSize();

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // In card view, the first card of a row gets the left margin and the last of two or more
        // cards gets double the right margin; a lone card gets only the left margin. With three
        // siblings, index 0 gets 10dp on the left, index 1 gets none, and index 2 gets 20dp on the
        // right.
        if (ActivitiesActivity.cardView) {
            if (this.numberOfSiblings - 1 == position && this.numberOfSiblings != 1) {
                setPadding(0, 0, margin * 2, 0);
            } else if (this.numberOfSiblings == 1) {
                setPadding(margin, 0, 0, 0);
            } else if (this.numberOfSiblings == 2 && position == 0) {
                setPadding(margin, 0, 0, 0);
            } else if (this.numberOfSiblings > 2 && position == 0) {
                setPadding(margin, 0, 0, 0);
            } else {
                setPadding(0, 0, 0, 0);
            }
        } else {
            // Outside card view, only the last of two or more cards gets padding: one margin on
            // its right.
            if (this.numberOfSiblings - 1 == position && this.numberOfSiblings != 1) {
                setPadding(0, 0, margin, 0);
            } else {
                setPadding(0, 0, 0, 0);
            }
        }
        return this;
    }

    public ActivityFeedNodeView setNews(News value) {
        news = value;
        return this;
    }

    public ActivityFeedNodeView setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        return this;
    }

    public ActivityFeedNodeView setController(ActivityFeedNodeViewController value) {
        itemController = value;
        return this;
    }

    public ActivityFeedNodeView setMenuController(ActivityItem_NodeView.ActivityItemNodeViewController value) {
        controller = value;
        return this;
    }

    /**
     * Height is half the screen width less the side margins. Width fills the row for one card,
     * splits it for two, and for three or more is one margin narrower than the height. On a 1080px
     * screen with a 30px margin in card view, height is 480 and width is 960, 465 or 450.
     */
    private void calcSize() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        if (ActivitiesActivity.cardView) {
            height = (display.widthPixels - (int) px * 4) / 2;
            switch (numberOfSiblings) {
                case 1: {
                    width = display.widthPixels - (int) px * 4;
                    break;
                }
                case 2: {
                    width = (display.widthPixels - (int) px * 5) / 2;
                    break;
                }
                // Also takes the unset count -1 and a count of 0.
                default: {
                    width = height - (int) px;
                }
            }
        } else {
            // Outside card view the same rules use two margins instead of four: on the same
            // screen, height is 510 and width is 1020, 495 or 480.
            height = (display.widthPixels - (int) px * 2) / 2;
            switch (numberOfSiblings) {
                case 1: {
                    width = display.widthPixels - (int) px * 2;
                    break;
                }
                case 2: {
                    width = (display.widthPixels - (int) px * 3) / 2;
                    break;
                }
                default: {
                    width = height - (int) px;
                }
            }
        }

        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Formats seconds as minutes and zero-padded seconds. Whole hours are dropped by the modulo,
     * so 3725 gives 2:05.
     */
    protected String getDuration(final int duration) {
        Integer min = duration % 3600 / 60;
        StringBuilder minPlayed = new StringBuilder();
        minPlayed.append(min.toString());

        Integer sec = duration % 60;
        StringBuilder secPlayed = new StringBuilder();
        secPlayed.append(sec.toString());
        if (sec < 10) {
            secPlayed.insert(0, "0");
        }
        return minPlayed + ":" + secPlayed;
    }

    /**
     * Posts the work so the hit rect is read after layout. It then grows smallView's touch area by
     * 100px on every side and installs it as a TouchDelegate on smallView's parent; bigView only
     * supplies the queue to post on.
     */
    private void expandTouchArea(final View bigView, final View smallView, final int extraPadding) {
        bigView.post(new Runnable() {
            @Override
            public void run() {
                Rect bigRect = new Rect();
                // offset coordinates are set relative to parent view
                smallView.getHitRect(bigRect);
                // let's make 100px offset to left, top and bottom
                bigRect.top -= 100;
                bigRect.left -= 100;
                bigRect.bottom += 100;
                // let's make 100px offset to right side
                bigRect.right += 100;
                // Now make it real
                TouchDelegate touchDelegate = new TouchDelegate(bigRect, smallView);
                // Setting touch delegate for parent view
                if (View.class.isInstance(smallView.getParent())) {
                    ((View) smallView.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    /**
     * Implemented by the row that owns the cards, which maps a card position back to its node
     * list.
     */
    public interface ActivityFeedNodeViewController {
        void rOnItemClicked(int position);

        void rOnCommentButtonClicked(Node node);
    }
}
