/*
 * Decorates the rows of another ViewCreator with optional comment, share and menu buttons. The
 * wrapped creator builds and fills the row. This class shows or hides the three buttons once, when
 * the row is first created, and caches the visible ones as tags. On every bind it wires those
 * buttons to the item at that position through a DataMapper. Which buttons appear is fixed by the
 * Builder: comment defaults on, share and menu default off.
 */
package com.ixdevio.view_creators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.CommentListList;
import com.ixdevio.ixdevio.lib.CommentActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.CommentController;
import com.ixdevio.util.IxdevioServer;

public class CommentButtonAdornerViewCreator extends ViewCreator {
    private final ViewCreator viewCreator;
    private final DataMapper mapper;
    private final int COMMENT_BUTTON_ID = R.id.adorner_button_comment;
    private final int SHARE_BUTTON_ID = R.id.adorner_button_share;
    private final int MENU_BUTTON_ID = R.id.adorner_button_menu;

    private final boolean hasShare;
    private final boolean hasComment;
    private final boolean hasMenu;


    private CommentButtonAdornerViewCreator(ViewCreator viewCreator, DataMapper mapper, boolean hasShare,
                                            boolean hasComment, boolean hasMenu) {
        this.viewCreator = viewCreator;
        this.mapper = mapper;
        this.hasShare = hasShare;
        this.hasComment = hasComment;
        this.hasMenu = hasMenu;
    }

    public static Builder makeBuilder(ViewCreator viewCreator, DataMapper mapper) {
        return new Builder(viewCreator, mapper);
    }

    @Override
    public View recycleView(View convertView, ViewGroup parent) {
        // Whether convertView was null is recorded before delegating, because only new rows need
        // their buttons set up. A recycled row already carries the visibility and tags set when
        // this same creator made it.
        boolean neededNew = false;
        if(convertView == null)
            neededNew = true;

        View rowView = viewCreator.recycleView(convertView, parent);

        // The wrapped creator must always return a row; a null row is reported here at once.
        if(rowView == null)
            throw new NullPointerException("My view creator needs to create this view for me.");

        if(neededNew) {
            // The wrapped layout must contain all three button ids, since each is looked up and
            // its visibility set whether or not it is shown.
            TextView commentWidget = (TextView)rowView.findViewById(COMMENT_BUTTON_ID);
            if(hasComment){
                commentWidget.setVisibility(View.VISIBLE);
                // The buttons are made non-focusable so that the list row itself still receives
                // item clicks.
                commentWidget.setFocusable(false);
                rowView.setTag(COMMENT_BUTTON_ID, commentWidget);
            } else {
                commentWidget.setVisibility(View.GONE);
            }


            View shareButton = rowView.findViewById(SHARE_BUTTON_ID);
            if(hasShare){
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setFocusable(false);
                rowView.setTag(SHARE_BUTTON_ID, shareButton);
            } else {
                shareButton.setVisibility(View.GONE);
            }

            View menuButton = rowView.findViewById(MENU_BUTTON_ID);
            if(hasMenu){
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setFocusable(false);
                rowView.setTag(MENU_BUTTON_ID, menuButton);
            } else {
                menuButton.setVisibility(View.GONE);
            }
        }



        return rowView;
    }

    @Override
    public void setDataInView(final int position, final View view) {
        // The wrapped creator fills its own content first, then the buttons are bound. This relies
        // on recycleView having tagged the buttons on this view.
        viewCreator.setDataInView(position, view);


        if(hasComment) {
            TextView commentButton = (TextView)view.getTag(COMMENT_BUTTON_ID);
            // The item's uuid is stored on the button under count_view_tag before the controller
            // displays and refreshes the count in it.
            commentButton.setTag(R.id.count_view_tag, mapper.getItemsUuid(position));
            final CommentController cc = CommentListList.getInstance().getCommentsForUuid(mapper.getItemsUuid(position));
            cc.displayAndRefreshCountInView(BaseApplication.getContext(), commentButton, mapper.getItemsUuid(position), false, true);
            // The icon follows the text the controller just set: empty or "0" gets the plain
            // bullet, any other count gets the black one.
            if(commentButton.getText().equals("") || commentButton.getText().equals("0"))
                commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_comments_bullet, 0, 0, 0);
            else
                commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_comments_bullet_black, 0, 0, 0);
            // A new listener is set on every bind, so a recycled button never acts for the item it
            // showed before. A click loads all comments for the uuid, then starts CommentActivity
            // with that uuid.
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = view.getContext();
                    String uuid = mapper.getItemsUuid(position);
                    CommentListList.getInstance().getCommentsForUuid(uuid).getAllComments(context);
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("uuid", mapper.getItemsUuid(position));
                    context.startActivity(intent);
                }
            });
        }

        if(hasShare) {
            View shareButton = (View)view.getTag(SHARE_BUTTON_ID);

            // The share listener is attached only when the share button was tagged when the row
            // was created.
            if(shareButton != null) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = view.getContext();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        String name = mapper.getShareName(position);
                        String url = IxdevioServer.getFullUrl(mapper.getShareUrl(position));
                        String messageBody;
                        messageBody = mapper.getMessageBody(position);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                        // The shared text is the message body, a colon, a blank line, then the URL
                        // built by IxdevioServer.getFullUrl from the item's share path. For
                        // example, a body of Hello becomes Hello:, a blank line, and the URL.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody + ":\n\n" + url);
                        sendIntent.setType("text/plain");
                        String dialogTitle;
                        // An empty name gives a chooser title of the share and via strings joined
                        // by a space; otherwise the name is quoted between them.
                        if(name.equals(""))
                            dialogTitle = context.getResources().getText(R.string.share) + " " + (context.getResources().getText(R.string.via)); //"Share via
                        else
                            dialogTitle = context.getResources().getText(R.string.share) + " \"" + name + "\" " + (context.getResources().getText(R.string.via)); //"Share "fileName" via
                        context.startActivity(Intent.createChooser(sendIntent, dialogTitle));
                    }
                });
            }
        }

        if(hasMenu) {
            View menuBtn = ((View)view.getTag(MENU_BUTTON_ID));
            // setupMenuClick receives only the button, so the position is passed along as the
            // button's item_index_tag.
            menuBtn.setTag(R.id.item_index_tag, position);
            mapper.setupMenuClick(menuBtn);
        }
    }

    public static class Builder {
        private final DataMapper mapper;
        private final ViewCreator viewCreator;
        private boolean hasShare = false;
        /**
         * Comments are on by default; share and menu must be turned on explicitly.
         */
        private boolean hasComment = true;
        private boolean hasMenu = false;

        public Builder(ViewCreator viewCreator, DataMapper mapper) {
            this.mapper = mapper;
            this.viewCreator = viewCreator;
        }

        public Builder setHasShare(boolean hasShare) {
            this.hasShare = hasShare;
            return this;
        }

        public Builder setHasComment(boolean hasComment) {
            this.hasComment = hasComment;
            return this;
        }

        public Builder setHasMenu(boolean hasMenu) {
            this.hasMenu = hasMenu;
            return this;
        }

        public CommentButtonAdornerViewCreator build() {
            return new CommentButtonAdornerViewCreator(viewCreator, mapper, hasShare, hasComment, hasMenu);
        }
    }

    /**
     * Maps list positions to uuids, share names, URLs and message text, and sets up the click on a
     * given menu button.
     */
    public interface DataMapper {
        public String getShareUrl(int itemsIndex);
        public String getShareName(int itemsIndex);
        public String getItemsUuid(int itemsIndex);
        public void setupMenuClick(View menuButton);
        public int getAlbumIndex();
        public int getModuleIndex();
        public String getModuleUuid();
        public Activity getActivity();
        public String getMessageBody(int itemsIndex);
        boolean itemIsEmpty(int itemIndex);
    }
}
