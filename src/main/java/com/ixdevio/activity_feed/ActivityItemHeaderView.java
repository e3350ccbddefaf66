/*
 * Binds one activity-feed entry (a News record plus its pod and node) into a header row. The row
 * has thumbnails, a clickable sentence with a relative time, an optional comment or note with its
 * image, and an overflow action menu. setNewsAndNodes stores the three models in inherited fields
 * and runs setupViews, which fills the icons and the menu, then the sentence, then the comment
 * block; every step reads the same news, pod and node. Taps on thumbnails, sentence spans, menu
 * items and the comment image go to the inherited controller, mostly after a null check made at
 * tap time.
 */
package com.ixdevio.activity_feed;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.clickers.ClickableBasedSpan;
import com.ixdevio.clickers.TextTouchMovementMethod;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.ActivitiesActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.FuzzyDate;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.SpanSetter;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.BadgableImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited news, pod, node, controller, feedType, nodeScid and podScid. The binding
 * code dereferences feedType and news.getSubject() without null checks, so these must be set
 * before setData runs.
 */
public class ActivityItemHeaderView extends ActivityItem_NodeView
{
    /**
     * Layout ids looked up once in the constructor; the action menu, thumbnail frame, text column,
     * comment layout and comment image use R.id values inline instead.
     */
    private final int HEADER_ONE_TEXT_VIEW_ID = R.id.header_one_text_view;
    private final int HEADER_TWO_TEXT_VIEW_ID = R.id.header_two_text_view;
    private final int BODY_TEXT_TEXT_VIEW_ID = R.id.body_text_view;
    private final int IMAGE_VIEW_ID = R.id.image_view;
    private final int LARGE_USER_IMAGE = R.id.large_user_view;
    private final int POD_IMAGE_VIEW_ID = R.id.pod_image_view;

    Context context;
    private TextView body, description, time, actionMenu;
    private ImageView userIv, largeUserIv;
    /**
     * Both images can overlay a lock badge: the pod thumb uses the small lock and the comment
     * image the medium one, chosen once in the constructor and switched on or off per bind with
     * setShowBadge.
     */
    private BadgableImageView podIv, commentIv;
    FrameLayout frameLayout;
    LinearLayout content;
    LinearLayout commentLayout;

    /**
     * Chains to the two-argument constructor with no XML attributes, so views made in code and
     * inflated views get the same setup.
     */
    public ActivityItemHeaderView(Context context) {
        this(context, null);
    }

    public ActivityItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true makes the header layout's views children of this view,
        // which is why findViewById on this view finds them right after.
        inflater.inflate(R.layout.activity_item_view_header, this, true);

        body = (TextView) findViewById(BODY_TEXT_TEXT_VIEW_ID);
        description = (TextView) findViewById(HEADER_ONE_TEXT_VIEW_ID);
        time = (TextView) findViewById(HEADER_TWO_TEXT_VIEW_ID);
        actionMenu = (TextView) findViewById(R.id.action_menu);
        userIv = (ImageView) findViewById(IMAGE_VIEW_ID);
        podIv = (BadgableImageView) findViewById(POD_IMAGE_VIEW_ID);
        // Only the badge drawable is set here; whether it shows is decided on each bind from the
        // pod's public flag in setIcons.
        podIv.setBadgeImageResID(R.drawable.locked_small);

        largeUserIv = (ImageView) findViewById(LARGE_USER_IMAGE);
        // Each tappable image fades to half opacity while touched, as press feedback.
        ViewTouchFader.fadeViewOnTouch(userIv, .5f);
        ViewTouchFader.fadeViewOnTouch(podIv, .5f);
        ViewTouchFader.fadeViewOnTouch(largeUserIv, .5f);

        frameLayout = (FrameLayout)findViewById(R.id.thumbs_frame_layout);
        content = (LinearLayout) findViewById(R.id.thumbs_text_and_buttons);
        commentLayout = (LinearLayout) findViewById(R.id.comment_body_layout);
        commentIv = (BadgableImageView) findViewById(R.id.body_image_view);
        commentIv.setBadgeImageResID(R.drawable.locked_medium);
    }

    /**
     * Binding entry point: all three references are stored before setData because setupViews reads
     * them directly. Several news types dereference pod or node without checks, e.g. FOLLOWED_NODE
     * reads pod.getTitle().
     */
    public void setNewsAndNodes(News news, Node pod, Node node)
    {
        this.news = news;
        this.pod = pod;
        this.node = node;

        setData();
    }

    /**
     * Rebuilds the whole row from the stored news, pod and node; it takes no arguments, so those
     * fields must be assigned first.
     */
    @Override
    public void setData()
    {
        setupViews();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Clears the comment text when the view leaves its window; setCommentOrNote writes it
        // again only for entries that have a comment or note, and otherwise hides its layout.
        body.setText("");
    }

    /**
     * setIcons also installs the action menu and row click, and setCommentOrNote runs
     * setActionMenu again when a comment is shown. Both calls read only news and the scids, so
     * they give the same menu.
     */
    private void setupViews()
    {
        setIcons();
        setDescriptionText();
        setCommentOrNote();
    }

    /**
     * Picks a popup menu resource from the news type and wires the overflow text view to show it;
     * a type with no menu hides the overflow. Only COMMENT_ON_NODE entries also make the whole row
     * clickable, opening the node's comments. Example: a LIKED_NODE entry gets
     * activity_actions_pod and no row click.
     */
    private void setActionMenu()
    {
        int menu = 0;
        // A reused view may hold the row click of an earlier comment entry.
        setOnClickListener(null);

        if("FOLLOWED_USER".equals(news.getType()))
        {
            menu = R.menu.activity_actions_followed_user;
        }
        else if("FOLLOWED_NODE".equals(news.getType()) || "INVITED_TO_POD".equals(news.getType())
                || "LIKED_NODE".equals(news.getType()) || "PUBLISH".equals(news.getType()))
        {
            menu = R.menu.activity_actions_pod;
        }
        else if("REGISTRATION".equals(news.getType()))
        {
            menu = R.menu.activity_actions_user_registration;
        }
        else if("COMMENT_ON_NODE".equals(news.getType()))
        {
            // When the commented node is the pod itself (same scid) the pod-posting menu is used,
            // otherwise the comment menu.
            if(nodeScid.equals(podScid))
                menu = R.menu.activity_actions_post_pod;
            else
                menu = R.menu.activity_actions_comment;

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    controller.rOnNodeComment(node);
                }
            });
        }
        else
        {
            // GONE rather than INVISIBLE, so the overflow takes no space for types without a menu.
            actionMenu.setVisibility(View.GONE);
            return;
        }

        // A final copy is needed for the anonymous listener, because menu is reassigned in the
        // branches above and so can't be captured directly.
        final int menu1 = menu;

        actionMenu.setVisibility(View.VISIBLE);
        actionMenu.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new PopupMenu is built on each tap, so the titles and visibility set below
                // reflect the follow lists at tap time, not at bind time. It uses the application
                // context and is anchored to actionMenu.
                PopupMenu popupMenu = new PopupMenu(BaseApplication.getContext(), actionMenu);
                popupMenu.inflate(menu1);

                // findItem returns null when the inflated menu resource lacks this id, so each
                // block below only applies to menus that contain its item.
                MenuItem unfollowUserMenuItem = popupMenu.getMenu().findItem(R.id.menu_unfollow_user);
                if (unfollowUserMenuItem != null)
                {
                    String loggedInUser = PassportUser.getLoggedInUserUuid();
                    String userUuid = news.getSubject().getUserUUID();

                    // The item is hidden when the subject is the logged-in user, but its title is
                    // still set below.
                    if (loggedInUser.equals(userUuid)){
                        unfollowUserMenuItem.setVisible(false);
                    }

                    // Followed-user uuids are stored under the key "ufbup_" plus the logged-in
                    // uuid; a null list means none are known, so the title falls back to Follow.
                    List<String> usersIFollow = UuidListList.getInstance().getList("ufbup_" + loggedInUser);

                    if (usersIFollow != null)
                    {
                        if (usersIFollow.contains(news.getSubject().getUserUUID()))
                        {
                            // The title also carries the state: the click handler below tests it
                            // for the word Unfollow, so rewording these strings changes what a tap
                            // does. Example: with subject Ann in the list the title is "Unfollow
                            // Ann", and a tap calls rOnUserFollow(subject, false).
                            unfollowUserMenuItem.setTitle("Unfollow " + news.getSubject().getDisplayName());
                        }
                        else
                        {
                            unfollowUserMenuItem.setTitle("Follow " + news.getSubject().getDisplayName());
                        }
                    }
                    else
                    {
                        unfollowUserMenuItem.setTitle("Follow " + news.getSubject().getDisplayName());
                    }
                }

                // Same logic as the block above but for the news object user, which must be
                // non-null for menus carrying this item.
                MenuItem followUserMenuItem = popupMenu.getMenu().findItem(R.id.menu_follow_user);
                if (followUserMenuItem != null)
                {
                    String loggedInUser = PassportUser.getLoggedInUserUuid();
                    String userUuid = news.getObjectUser().getUserUUID();

                    if (loggedInUser.equals(userUuid)){
                        followUserMenuItem.setVisible(false);
                    }

                    List<String> usersIFollow = UuidListList.getInstance().getList("ufbup_" + loggedInUser);

                    if (usersIFollow != null)
                    {
                        if (usersIFollow.contains(news.getObjectUser().getUserUUID()))
                        {
                            followUserMenuItem.setTitle("Unfollow " + news.getObjectUser().getDisplayName());
                        }
                        else
                        {
                            followUserMenuItem.setTitle("Follow " + news.getObjectUser().getDisplayName());
                        }
                    }
                    else
                    {
                        followUserMenuItem.setTitle("Follow " + news.getObjectUser().getDisplayName());
                    }
                }

                MenuItem followPodMenuItem = popupMenu.getMenu().findItem(R.id.menu_follow_pod);
                if (followPodMenuItem != null)
                {
                    String loggedInUser = PassportUser.getLoggedInUserUuid();
                    String podOwnerUserUuid = pod.getUserUuid();
                    news.getSubject().getUserUUID();

                    // Followed pods are keyed "pfbup_" plus the logged-in uuid and hold pod scids,
                    // so membership is tested with pod.getScid().
                    List<String> podsIFollow = UuidListList.getInstance().getList("pfbup_" + loggedInUser);

                    if (podsIFollow != null)
                    {
                        if (podsIFollow.contains(pod.getScid()))
                        {
                            // Here the title is a string resource, and the click handler compares
                            // the whole title to R.string.follow_pod, so any title other than that
                            // exact text means unfollow.
                            followPodMenuItem.setTitle(getResources().getString(R.string.unfollow_pod));
                        }
                        else
                        {
                            followPodMenuItem.setTitle(getResources().getString(R.string.follow_pod));
                        }
                    }
                    else
                    {
                        followPodMenuItem.setTitle(getResources().getString(R.string.follow_pod));
                    }

                    // The pod's owner gets the item hidden; its title was already set above.
                    if (loggedInUser.equals(podOwnerUserUuid)){
                        followPodMenuItem.setVisible(false);
                    }
                }

                // The post target prefers the object user and falls back to the subject, e.g. news
                // with no object user gives "Post to" plus the subject's name.
                MenuItem postUserMenuItem = popupMenu.getMenu().findItem(R.id.menu_post_to_user);
                if (postUserMenuItem != null){
                    String username;
                    if (news.getObjectUser() != null){
                        username = news.getObjectUser().getDisplayName();
                    }else{
                        username = news.getSubject().getDisplayName();
                    }

                    postUserMenuItem.setTitle("Post to " + username);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        // Returns false when there is no controller, so PopupMenu treats the click
                        // as unhandled; otherwise every id, even one no branch matches, counts as
                        // handled.
                        boolean handledClick = false;
                        int menuId = menuItem.getItemId();
                        if(null != controller)
                        {
                            handledClick = true;

                            // View user opens the object user when there is one, else the subject.
                            if(menuId == R.id.menu_view_user)
                            {
                                if (news.getObjectUser() != null)
                                {
                                    controller.rOnUserClick(news.getObjectUser());
                                }
                                else{
                                    controller.rOnUserClick(news.getSubject());
                                }
                            }
                            else if(menuId == R.id.menu_share)
                            {
                                controller.rOnNodeShare(node);
                            }
                            else if(menuId == R.id.menu_unfollow)
                            {
                                controller.rOnUserFollow(news.getSubject(), false);
                            }
                            else if(menuId == R.id.menu_unfollow_user)
                            {
                                // follow is the inverse of the title's state: "Follow Ann" yields
                                // true, "Unfollow Ann" yields false.
                                boolean follow = !menuItem.getTitle().toString().contains("Unfollow") ? true : false;
                                controller.rOnUserFollow(news.getSubject(), follow);
                            }
                            else if(menuId == R.id.menu_follow_user)
                            {
                                boolean follow = !menuItem.getTitle().toString().contains("Unfollow") ? true : false;
                                controller.rOnUserFollow(news.getObjectUser(), follow);
                            }
                            else if(menuId == R.id.menu_edit)
                            {
                                controller.rOnNodeEdit(node);
                            }
                            else if(menuId == R.id.menu_delete)
                            {
                                controller.rOnNodeDelete(node);
                            }
                            else if(menuId == R.id.menu_open_pod)
                            {
                                controller.rOnPodNodeClick(node);
                            }
                            else if(menuId == R.id.menu_share_pod)
                            {
                                controller.rOnNodeShare(node);
                            }
                            else if(menuId == R.id.menu_open_item)
                            {
                                // The single node is wrapped in a one-element array with start
                                // index 0 to fit the multi-node opener.
                                com.ixdevio.model.node.Node[] nodes = new com.ixdevio.model.node.Node[1];
                                nodes[0] = node;

                                controller.rOnLeafNodeClick(nodes, 0);
                            }
                            else if(menuId == R.id.menu_view_comments)
                            {
                                controller.rOnNodeComment(node);
                            }
                            else if(menuId == R.id.menu_follow_pod)
                            {
                                String followText = getResources().getString(R.string.follow_pod);
                                // An exact match with the follow_pod string means the pod is not
                                // yet followed, so the request is to follow.
                                boolean follow = menuItem.getTitle().equals(followText) ? true : false;
                                controller.rOnPodNodeFollow(pod, follow);
                            }
                            else if(menuId == R.id.menu_post_to_pod)
                            {
                                // Posting to a pod opens the comment screen for the pod node
                                // itself.
                                controller.rOnNodeComment(pod);
                            }
                        }
                        return handledClick;
                    }
                });

                /* update delete menu options onto text */
                MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_delete);
                // The delete title is the delete_node string, a space, then the node's own type
                // label resource, and it is set before show.
                if (menuItem != null){
                    menuItem.setTitle(BaseApplication.getContext().getString(R.string.delete_node) + " " + BaseApplication.getContext().getString(node.getDisplayText(true)));
                }

                popupMenu.show();
            }
        });
    }

    /**
     * Sets row padding, installs the action menu, then chooses between one large image and two
     * small thumbnails. REGISTRATION news, POD feeds, and FOLLOWED_USER or COMMENT_ON_USER entries
     * whose subject and object are the same user get one large subject image. USER feeds get one
     * large image of the object. Every other case shows the subject's thumb beside a pod or
     * object-user thumb.
     */
    private void setIcons()
    {

        // border computations
        float  border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10,
                getResources().getDisplayMetrics());
        // 10dp is converted to pixels and cast before doubling; at density 2.0 border is 20px,
        // giving 40/20/40/20 padding in card view and 20 on every side otherwise.
        if(ActivitiesActivity.cardView == true) {
            content.setPadding((int)border*2,  (int) border, (int)border*2, (int) border);
        }
        else{
            content.setPadding((int)border,  (int) border, (int)border, (int) border);
        }

        // The menu is installed before any branch below, including the early return, so every
        // layout choice gets it.
        setActionMenu();

        //REGISTRATION ENTRIES AND POD OR USER FEEDS ONLY SHOW ONE LARGE ICON
        if ("REGISTRATION".equals(news.getType()))
        {
            setLargeSubjectImage();
        }
        else if(feedType.equalsIgnoreCase("POD"))
        {
            setLargeSubjectImage();
        }
        else if(feedType.equalsIgnoreCase("USER"))
        {
            setLargeUserObjectImage();
        }
        else
        {
            // Two-thumb layout: both small thumbs are shown and the large one hidden, undoing any
            // earlier large-image bind of this view.
            userIv.setVisibility(View.VISIBLE);
            podIv.setVisibility(View.VISIBLE);
            largeUserIv.setVisibility(View.GONE);

            //SETTING USER THUMBNAIL
            String userImageUrl = news.getSubject().getUserIconUrl();
            int userNullImage = R.drawable.missing_userpic;
            // A null or empty icon url shows the missing-user drawable directly. Otherwise the url
            // gets a server prefix if needed and a size request for the small thumb, and Picasso
            // resizes to that dimension with the same drawable as placeholder.
            if (userImageUrl != null && !userImageUrl.isEmpty())
            {
                String userIconUrl = "";
                userImageUrl = PassportServer.addServerIfNeeded(userImageUrl);
                userIconUrl = ImageUrlBuilder.makeBuilder(userImageUrl).setImageSizeResource(R.dimen.activity_header_smallThumb_size).build();
                Picasso.with(BaseApplication.getContext()).load(userIconUrl).placeholder(userNullImage).resizeDimen(R.dimen.activity_header_smallThumb_size, R.dimen.activity_header_smallThumb_size).into(userIv);
            }
            else
            {
                userIv.setImageResource(userNullImage);
            }

            userIv.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (controller != null)
                    {
                        controller.rOnUserClick(news.getSubject());
                    }
                }
            });


            //SETTING POD THUMBNAIL
            int podOrUserNullImage = R.drawable.vault_icon;
            String podImageUrl;
            if ("FOLLOWED_USER".equals(news.getType()) || "COMMENT_ON_USER".equals(news.getType()))
            {
                final String subjectUuid = news.getSubject().getUserUUID();
                final String objectUuid = news.getObjectUser().getUserUUID();

                // Same user on both sides: the two-thumb layout is replaced by one large subject
                // image. The return skips the lock badge step below, so the now hidden pod thumb
                // keeps whatever badge it had.
                if (subjectUuid.equals(objectUuid))
                {
                    setLargeSubjectImage();
                    return;
                }
                else
                {
                    // The object-user thumb uses the missing-user drawable as placeholder and
                    // fallback instead of the vault icon.
                    podOrUserNullImage = R.drawable.missing_userpic;
                    podImageUrl = news.getObjectUser().getUserIconUrl();

                    if (podImageUrl != null && !podImageUrl.isEmpty())
                    {
                        String userPodUrl = "";
                        podImageUrl = PassportServer.addServerIfNeeded(podImageUrl);
                        userPodUrl = ImageUrlBuilder.makeBuilder(podImageUrl).setImageSizeResource(R.dimen.activity_header_smallThumb_size).build();
                        Picasso.with(BaseApplication.getContext()).load(userPodUrl).placeholder(podOrUserNullImage).resizeDimen(R.dimen.activity_header_smallThumb_size, R.dimen.activity_header_smallThumb_size).into(podIv);
                    }
                    else
                    {
                        podIv.setImageResource(podOrUserNullImage);
                    }

                    podIv.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (controller != null)
                            {
                                controller.rOnUserClick(news.getObjectUser());
                            }
                        }
                    });
                }
            }
            else
            {
                // Every other type shows the pod image with the vault icon as fallback; pod must
                // be non-null here.
                podImageUrl = pod.getAbsoluteImageUrl();

                //if image is available
                if (podImageUrl != null && !podImageUrl.isEmpty())
                {
                    String userPodUrl = "";
                    podImageUrl = PassportServer.addServerIfNeeded(podImageUrl);
                    userPodUrl = ImageUrlBuilder.makeBuilder(podImageUrl).setImageSizeResource(R.dimen.activity_header_smallThumb_size).build();
                    Picasso.with(BaseApplication.getContext()).load(userPodUrl).placeholder(podOrUserNullImage).resizeDimen(R.dimen.activity_header_smallThumb_size, R.dimen.activity_header_smallThumb_size).into(podIv);
                }
                else
                {
                    podIv.setImageResource(podOrUserNullImage);
                }

                podIv.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (controller != null)
                        {
                            controller.rOnPodNodeClick(pod);
                        }
                    }
                });
            }

            // The lock badge shows only for a non-public pod, and it is computed from pod even
            // when the second thumb shows the object user.
            if (pod != null)
            {
                if(pod.isPublic())
                {
                    podIv.setShowBadge(false);
                }
                else
                {
                    podIv.setShowBadge(true);
                }
            }
            else
            {
                podIv.setShowBadge(false);
            }
        }
    }

    /**
     * Shows only the large image, filled from the subject's icon at the large thumb size; tapping
     * it opens the subject.
     */
    private void setLargeSubjectImage()
    {
        userIv.setVisibility(View.GONE);
        podIv.setVisibility(View.GONE);
        largeUserIv.setVisibility(View.VISIBLE);

        //SETTING USER THUMBNAIL
        String userImageUrl = news.getSubject().getUserIconUrl();
        int userNullImage = R.drawable.missing_userpic;
        if(userImageUrl != null && !userImageUrl.isEmpty())
        {
            String largeUserIconUrl = "";
            userImageUrl = PassportServer.addServerIfNeeded(userImageUrl);
            largeUserIconUrl = ImageUrlBuilder.makeBuilder(userImageUrl).setImageSizeResource(R.dimen.activity_header_largeThumb_size).build();
            Picasso.with(BaseApplication.getContext()).load(largeUserIconUrl).placeholder(userNullImage).resizeDimen(R.dimen.activity_header_largeThumb_size, R.dimen.activity_header_largeThumb_size).into(largeUserIv);
        }
        else
        {
            largeUserIv.setImageResource(userNullImage);
        }

        largeUserIv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(controller != null)
                {
                    controller.rOnUserClick(news.getSubject());
                }
            }
        });
    }

    /**
     * Large image for USER feeds, with the url picked in order: object user icon, then the pod
     * image when there is no object user, then the subject's icon. An empty or null result shows
     * the missing-user drawable. The tap opens the subject in every case.
     */
    private void setLargeUserObjectImage()
    {
        userIv.setVisibility(View.GONE);
        podIv.setVisibility(View.GONE);
        largeUserIv.setVisibility(View.VISIBLE);

        //SETTING USER THUMBNAIL
        int userNullImage = R.drawable.missing_userpic;

        String userImageUrl ;
        if(news.getObjectUser() != null)
        {
            userImageUrl = news.getObjectUser().getUserIconUrl();
        }
        else{
            if (pod != null){
                userImageUrl = pod.getAbsoluteImageUrl();
            }else{
                userImageUrl = news.getSubject().getUserIconUrl();
            }
        }

        if (userImageUrl != null && !userImageUrl.isEmpty())
        {
            String largeUserIconUrl = "";
            userImageUrl = PassportServer.addServerIfNeeded(userImageUrl);
            largeUserIconUrl = ImageUrlBuilder.makeBuilder(userImageUrl).setImageSizeResource(R.dimen.activity_header_largeThumb_size).build();
            Picasso.with(BaseApplication.getContext()).load(largeUserIconUrl).placeholder(userNullImage).resizeDimen(R.dimen.activity_header_largeThumb_size, R.dimen.activity_header_largeThumb_size).into(largeUserIv);
        }
        else
        {
            largeUserIv.setImageResource(userNullImage);
        }

        largeUserIv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(controller != null)
                {
                    controller.rOnUserClick(news.getSubject());
                }
            }
        });
    }

    /**
     * Replaces the thumbnail frame's layout params with new wrap-content params: 20dp top margin,
     * 10dp right margin and a fixed 60dp height. At density 2.0 that is 40px top, 20px right and
     * 120px tall. Because the params object is new, any other setting the frame had from XML, such
     * as weight or gravity, is dropped.
     */
    private void moveIconsDown()
    {
        int paddingPixelsTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int paddingPixelsRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int bottom = 0;
        params.setMargins(0, paddingPixelsTop, paddingPixelsRight, bottom);
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        params.height = height;
        frameLayout.setLayoutParams(params);
    }

    private void setDescriptionText()
    {
        // The sentence gets a space and FuzzyDate's interval text for the news timestamp, which
        // ends with the postfix built below, and is shown in gray with its spans tappable.
        SpannableStringBuilder displayText = generateDescriptionText();


        //APPEND HOW LONG AGO THE ACTIVITY HAPPENED
        if(displayText != null)
        {
            FuzzyDate fd = new FuzzyDate();

            String daysAgo = getResources().getString(R.string.ago);

            // A non-breaking space keeps the interval and the ago word on the same line when the
            // text wraps.
            String postFix = "\u00A0" + daysAgo;

            fd.setPostFix(postFix);

            displayText.append(" ");
            displayText.append(fd.getIntervalString_String(news.getTimeStamp()));

        }

        if (displayText == null)
        {
            description.setVisibility(View.GONE);
        }
        else
        {
            // makeClickable installs the touch handling the spans need; setText alone would show
            // them but leave them inert.
            makeClickable(description, displayText);
            description.setVisibility(View.VISIBLE);
            description.setText(displayText);
            if (displayText.equals("Not Published"))
            {
                description.setTextColor(Color.RED);
            }
            else
            {
                description.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * The comment body wins over the note, and if neither has text the whole comment block is
     * hidden. Otherwise the text is shown with links active and, except for COMMENT_ON_USER, next
     * to a node image that opens the node when tapped.
     */
    private void setCommentOrNote()
    {
        String display = null;

        if(news.getCommentBody() != null)
        {
            display =  news.getCommentBody();
        }
        else if(news.getNote() != null)
        {
            display = news.getNote();
        }

        if (display == null || display.isEmpty())
        {
            commentLayout.setVisibility(View.GONE);
        }
        else
        {
            commentLayout.setVisibility(View.VISIBLE);
            body.setText(display);
            // LinkMovementMethod lets link spans inside the comment text take taps.
            body.setMovementMethod(LinkMovementMethod.getInstance());

            if(news.getType().equalsIgnoreCase("COMMENT_ON_USER"))
            {
                commentIv.setVisibility(View.GONE);
            }
            else
            {
                commentIv.setVisibility(View.VISIBLE);

                // Starts empty so a null node skips the remote image load.
                String commentImageUrl = "";

                if(node != null)
                {
                    commentImageUrl = node.getAbsoluteImageUrl();
                }

                //IF NODE HAS A THUMBNAIL URL, THEN USE THE THUMB
                if(commentImageUrl != null && !commentImageUrl.isEmpty())
                {
                    commentImageUrl = PassportServer.addServerIfNeeded(commentImageUrl);
                    // Remote thumbnails are cropped to fill the large square; the drawable
                    // fallback below is fitted whole on a white background instead.
                    commentIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String url = ImageUrlBuilder.makeBuilder(commentImageUrl).setImageSizeResource(R.dimen.activity_header_largeThumb_size).build();
                    Picasso.with(BaseApplication.getContext()).load(url).resizeDimen(R.dimen.activity_header_largeThumb_size, R.dimen.activity_header_largeThumb_size).into(commentIv);
                }
                //ELSE WE LOAD DEFAULT THUMBNAIL FROM DRAWABLES
                else if(node != null)
                {
                    commentIv.setImageResource(node.getDefaultThumb());
                    commentIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    commentIv.setBackgroundColor(getResources().getColor(R.color.white));
                }

                commentIv.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if(controller != null)
                            controller.rOnLeafNodeClick(new Node[]{node}, 0);
                    }
                });
            }

            // Runs only when a comment or note is shown, after the comment views are set.
            setActionMenu();
        }

        //IF NODE IS NOT PUBLIC, SHOW THE LOCK!
        if(node != null)
        {
            // The lock on the comment image follows the node's public flag and is updated even
            // when the comment block is hidden.
            if(node.isPublic())
            {
                commentIv.setShowBadge(false);
            }
            else
            {
                commentIv.setShowBadge(true);
            }
        }
        else
        {
            commentIv.setShowBadge(false);
        }
    }

    /**
     * Builds the header sentence as a SpannableStringBuilder whose names and titles are clickable
     * spans; the branch is picked by exact, case-sensitive news type. It never returns null; an
     * unrecognized type gets the model's fallback text with no spans.
     */
    private SpannableStringBuilder generateDescriptionText()
    {
        String type = news.getType();

        SpannableStringBuilder description = new SpannableStringBuilder();

        if("FOLLOWED_USER".equals(type))
        {
            // Example: "Ann followed Bob", each name opening that user.
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));
            description.append(" followed ");
            SpanSetter.appendWithSpan(description, news.getObjectUser().getDisplayName(), createUserClickableTextSpan(news.getObjectUser()));
        }
        else if("FOLLOWED_NODE".equals(type))
        {
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));
            description.append(" followed ");
            SpanSetter.appendWithSpan(description, pod.getTitle(), createPodNodeClickableTextSpan(pod));
        }
        else if("ADDED_NODES".equals(type))
        {
            // The count comes from the children list on the news model, while the noun comes from
            // the raw children JSON in returnItemString.
            int numItems = news.getChildren().size();

            returnItemString();

            String folderDisplayName = node.getTitle();

            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));

            // node type 1 is a folder
            if(!folderDisplayName.isEmpty() && node.getType() == Node.FOLDER_TYPE)
            {
                // Example for three photos in folder Trip of pod Summer: "Ann added 3 photos to
                // Trip in Summer".
                description.append(" added " + Integer.toString(numItems) + " ");
                SpanSetter.appendWithSpan(description, returnItemString(), createLeafNodesClickableTextSpan());
                description.append(" to ");
                SpanSetter.appendWithSpan(description, node.getTitle(), createFolderNodeClickableTextSpan(node));
                description.append(" in ");
            }
            else
            {
                // Without a titled folder the pod title follows directly: "Ann added 1 video to
                // Summer".
                description.append(" added " + Integer.toString(numItems) + " ");
                SpanSetter.appendWithSpan(description, returnItemString(), createLeafNodesClickableTextSpan());
                description.append(" to ");
            }

            SpanSetter.appendWithSpan(description, pod.getTitle(), createPodNodeClickableTextSpan(pod));
        }
        else if("COMMENT_ON_NODE".equals(type))
        {
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));

            // node type 0 is a pod
            if(node.getType() == Node.POD_TYPE)
            {
                // A comment on the pod itself reads "Ann on Summer".
                description.append(" on ");
            }
            else
            {
                description.append(" commented on a ");
                // The node's type label resource is lowercased for the sentence, so a label
                // "Photo" reads "commented on a photo in Summer".
                SpanSetter.appendWithSpan(description, getResources().getString(node.getDisplayText(true)).toLowerCase(), createLeafNodeClickableTextSpan(node));
                description.append(" in ");
            }

            SpanSetter.appendWithSpan(description, pod.getTitle(), createPodNodeClickableTextSpan(pod));
        }
        else if("COMMENT_ON_USER".equals(type))
        {
            String userDisplayName1 = news.getSubject().getDisplayName();
            String userDisplayName2 = news.getObjectUser().getDisplayName();

            SpanSetter.appendWithSpan(description, userDisplayName1, createUserClickableTextSpan(news.getSubject()));
            // Compared by display name, not uuid: two users with the same name show only the
            // subject.
            if (!userDisplayName1.equals(userDisplayName2))
            {
                description.append(" to ");
                SpanSetter.appendWithSpan(description, userDisplayName2, createUserClickableTextSpan(news.getObjectUser()));
            }
        }
        else if("REGISTRATION".equals(type))
        {
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));
            description.append(" joined SolraRex ");
        }
        else if("LIKED_NODE".equals(type))
        {
            String nodeDisplayName = node.getTitle();
            String podDisplayName = pod.getTitle();

            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));

            // An untitled node is named by its lowercased type label after "a", e.g. "Ann liked a
            // photo"; a titled one reads "Ann liked Beach".
            if(nodeDisplayName.isEmpty())
            {
                description.append(" liked a ");
                nodeDisplayName = getResources().getString(node.getDisplayText(true)).toLowerCase();
            }
            else
            {
                description.append(" liked ");
            }

            SpanSetter.appendWithSpan(description, nodeDisplayName, createLeafNodeClickableTextSpan(node));

            // Only non-pod nodes get the trailing " in " plus the pod title.
            if(node.getType() != Node.POD_TYPE)
            {
                description.append(" in ");
                SpanSetter.appendWithSpan(description, podDisplayName, createPodNodeClickableTextSpan(pod));
            }
        }
        else if("INVITED_TO_POD".equals(type))
        {
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));

            description.append(" invited ");
            SpanSetter.appendWithSpan(description, news.getObjectUser().getDisplayName(), createUserClickableTextSpan(news.getObjectUser()));

            description.append(" to ");

            SpanSetter.appendWithSpan(description, pod.getTitle(), createPodNodeClickableTextSpan(pod));
        }
        else if("PUBLISH".equals(type))
        {
            SpanSetter.appendWithSpan(description, news.getSubject().getDisplayName(), createUserClickableTextSpan(news.getSubject()));

            description.append(" created ");

            SpanSetter.appendWithSpan(description, pod.getTitle(), createPodNodeClickableTextSpan(pod));
        }
        //If all else fails, use this hack.
        else
        {
            // The fallback text is appended without spans, so makeClickable finds none in it.
            description.append(news.getHackyDisplay());
        }

        return description;
    }

    /**
     * Installs TextTouchMovementMethod and a black link color only when the text holds at least
     * one ClickableSpan; otherwise the view keeps its previous movement method and link color.
     */
    private void makeClickable(TextView tv, CharSequence display)
    {
        if(display instanceof SpannableStringBuilder)
        {
            SpannableStringBuilder spannable = (SpannableStringBuilder)display;
            if(spannable != null)
            {
                ClickableSpan[] spanns = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
                if(spanns.length > 0)
                {
                    tv.setMovementMethod(new TextTouchMovementMethod());
                    tv.setLinkTextColor(Color.BLACK);
                }
            }
        }
    }

    private ClickableSpan createPodNodeClickableTextSpan(final Node node)
    {
        // Each span factory wraps a listener in ClickableBasedSpan; the target is captured when
        // the sentence is built and the controller is looked up at tap time.
        OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(null != controller)
                {
                    controller.rOnPodNodeClick(node);
                }
            }
        };

        return new ClickableBasedSpan(clicker);
    }

    private ClickableSpan createUserClickableTextSpan(final UserInfo user)
    {
        OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(null != controller)
                {
                    controller.rOnUserClick(user);
                }
            }
        };

        return new ClickableBasedSpan(clicker);
    }

    private ClickableSpan createLeafNodeClickableTextSpan(final Node node)
    {
        OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a single node as a one-element array starting at index 0.
                Node[] nodeArray = new Node[1];
                nodeArray[0] = node;

                if(null != controller)
                {
                    controller.rOnLeafNodeClick(nodeArray, 0);
                }
            }
        };

        return new ClickableBasedSpan(clicker);
    }

    // Opens all children of the news item
    private ClickableSpan createLeafNodesClickableTextSpan()
    {
        // news.getChildren() is read when tapped, not when the span is made, so it reflects
        // whatever news this view holds at that moment.
        OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(null != controller)
                {
                    controller.rOnLeafNodeClick(news.getChildren());
                }
            }
        };

        return new ClickableBasedSpan(clicker);
    }

    private ClickableSpan createFolderNodeClickableTextSpan(final Node node)
    {
        OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(null != controller)
                {
                    // Folders open through their own controller callback rather than the leaf-node
                    // opener.
                    controller.rOnFolderNodeClick(node);
                }
            }
        };

        return new ClickableBasedSpan(clicker);
    }

    /**
     * Derives the noun for ADDED_NODES from the "type" of each entry in the news JSON children
     * array. One child gives the singular word; any other count gives the plural, using the shared
     * type when all match and "items" when any differ. Example: PHOTO, PHOTO, PHOTO gives
     * "photos"; PHOTO, VIDEO gives "items"; a lone AUDIO gives "track".
     */
    private String returnItemString()
    {
        String items = "";
        boolean mixedType = false;

        JSONObject newsJSON = news.getNewsJSON();

        try
        {
            String nodeType = "";

            JSONArray children = newsJSON.getJSONArray("children");

            // An empty array also takes this branch; get(0) then throws JSONException and the
            // catch returns an empty word.
            if (children.length() != 1)
            {
                mixedType = true;

                nodeType = ((JSONObject) children.get(0)).getString("type");

                for (int i = 0; i < children.length(); i++)
                {
                    String nodeTypeTemp = ((JSONObject) children.get(i)).getString("type");

                    if (!nodeType.equals(nodeTypeTemp))
                    {
                        // The first mismatch collapses to the generic ITEM type and stops the
                        // scan.
                        nodeType = "ITEM";
                        break;
                    }

                }
            }
            else
            {
                nodeType = ((JSONObject) children.get(0)).getString("type");
            }

            // A type not in this list leaves the word empty.
            if (nodeType.equals("ITEM"))
            {
                items = "item";
            }
            else if (nodeType.equals("AUDIO"))
            {
                items = "track";
            }
            else if (nodeType.equals("FEED"))
            {
                items = "feed";
            }
            else if (nodeType.equals("FILE"))
            {
                items = "file";
            }
            else if (nodeType.equals("HTML"))
            {
                // HTML and LINK share the word link, but a mix of the two still becomes items
                // because the raw types differ.
                items = "link";
            }
            else if (nodeType.equals("LINK"))
            {
                items = "link";
            }
            else if (nodeType.equals("PDF"))
            {
                items = "pdf";
            }
            else if (nodeType.equals("PHOTO"))
            {
                items = "photo";
            }
            else if (nodeType.equals("VIDEO"))
            {
                items = "video";
            }
        }
        catch (JSONException e1)
        {
            // A missing children array or type field returns the word set so far, without the
            // plural.
            return items;
        }
        if (mixedType)
        {
            // mixedType is true for every count other than one, so three children of one type
            // still get the s.
            items = items.concat("s");
        }


        return items;
    }
}
