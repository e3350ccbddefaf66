package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.clickers.ClickableBasedSpan;
import com.ixdevio.clickers.TextTouchMovementMethod;
import com.ixdevio.clickers.UserClicker;
import com.ixdevio.model.Comment;
import com.ixdevio.model.CommentListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.CommentController;
import com.ixdevio.util.FuzzyDate;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.SpanSetter;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

/**
 * Comment screen for one item, keyed by the uuid extra. The list is only built once both the
 * item's node and the logged-in user have loaded, whichever arrives last.
 */
public class CommentActivity extends BaseListActivity
        implements CommentLongpressDialogFragment.LongPressListener, PopupMenu.OnMenuItemClickListener {
    private static final String UUID_EXTRA = "uuid";
    private static final String VIDEO_URL_EXTRA = "02";
    private static final String PDF_JSON_EXTRA = "03";

    /**
     * Builds the launch intent. Video URL and PDF JSON default to "", so an intent built here
     * always carries non-null strings for the isEmpty checks below.
     */
    public static class ActivityLauncher {
        private final String itemUuid;
        private String videoUrl = "";
        private String pdfJson = "";

        public ActivityLauncher(String uuid) {
            itemUuid = uuid;
        }

        public ActivityLauncher setVideoUrl(String url) {
            videoUrl = url;
            return this;
        }

        public ActivityLauncher setPdfJson(String json) {
            pdfJson = json;
            return this;
        }

        /**
         * All three extras are always put, even when empty.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), CommentActivity.class);
            intent.putExtra(CommentActivity.UUID_EXTRA, itemUuid);
            intent.putExtra(CommentActivity.VIDEO_URL_EXTRA, videoUrl);
            intent.putExtra(CommentActivity.PDF_JSON_EXTRA, pdfJson);
            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }
    }

    private String scid;
    private String videoUrl = "";
    private String pdfJson = "";

    private CommentController controller = null;

    private NodeStoreListener listener = null;
    private Node node = null;

    private User loggedInUser = null;
    private UserStoreListener userListener = null;

    ListView listView;
    CommentAdapter adapter;

    private EditText textInput;
    private ImageButton sendButton;

    private ViewSwitcher switcher;
    private View loggedInView;

    public static ActivityLauncher getLauncher(String uuid) {
        return new ActivityLauncher(uuid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refuses to start without extras, i.e. when started without an intent from
        // ActivityLauncher.
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }

        videoUrl = getIntent().getStringExtra(VIDEO_URL_EXTRA);
        pdfJson = getIntent().getStringExtra(PDF_JSON_EXTRA);

        // onContentChanged runs inside this call, so the views it looks up exist from here on.
        setContentView(R.layout.activity_comment);
        setTitle(R.string.comment_title_string);

        scid = getIntent().getStringExtra(UUID_EXTRA);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both requests are made on every start. Each listener calls setupForData, which acts only
        // when node and user are both set.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);

        userListener = new UserStoreListener();
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);

        PassportServer ps = new PassportServer(this);
        if (ps.isLoggedIn()) {
            switchToLoggedInMode();
        }
    }

    @Override
    protected void onStop() {
        // Detach the list from the controller while stopped. setupForData attaches it again after
        // the next successful load.
        super.onStop();
        if (controller != null) {
            controller.setView(null);
        }
    }

    @Override
    public void handleUserExit() {
        CommentListList.clear();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        listView = (ListView)findViewById(android.R.id.list);
        // Long-pressing a row opens the delete/flag context menu.
        registerForContextMenu(listView);

        switcher = (ViewSwitcher)findViewById(R.id.commentViewSwitcher);
        // Captured before any showNext, so it is the switcher's second (logged-in) child.
        // switchToLoggedInMode compares against it.
        loggedInView = switcher.getNextView();
        setupForLoggingInMode();

        if (!videoUrl.isEmpty()) {
            TextView playVideoLink = new TextView(this);
            playVideoLink.setText("Play Video");
            playVideoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri intentUri = Uri.parse(videoUrl);
                    String host = intentUri.getHost();
                    Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                    // URLs whose host contains "ixdevio" are sent as video/mp4 so a video player
                    // handles them. setDataAndType keeps the URI, whereas setType alone would
                    // clear it.
                    if (host.contains("ixdevio")) {
                        intent.setDataAndType(intentUri, "video/mp4");
                    }
                    startActivity(intent);
                }
            });
            getHeaderBar().addViewToRight(playVideoLink);
        }
        if (!pdfJson.isEmpty()) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Safe cast because only the list view is registered for this menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Rows still downloading have no comment and get no menu.
        Comment comment = controller.getComment(info.position);
        if (comment != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.comment_context_menu, menu);

            // Exactly one of Delete or Flag stays visible.
            if (comment.canDelete()) {
                menu.findItem(R.id.action_flag).setVisible(false);
            } else {
                menu.findItem(R.id.action_delete).setVisible(false);
            }

            // Tag set in getView. Makes the row's user link skip once after this long press.
            UserClicker uc = (UserClicker)(info.targetView.getTag(R.id.com_user_clicker));
            if (uc != null) {
                uc.disableOnce();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.action_delete) {
            deleteComment(info.position);
        } else if (item.getItemId() == R.id.action_flag) {
            ReportActivity.getLauncher().setCommentScid(controller.getComment(info.position).getUuid())
                    .setReportType("comment_report").launch(this);
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void setupForLoggingInMode() {
        Button logInButton = (Button)findViewById(R.id.commmentLogInButton);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Views are looked up and listeners attached only on the first call, so repeated starts don't
     * stack listeners. The send button is reset to disabled on every call.
     */
    private void setupForLoggedInState() {
        if (textInput == null) {
            textInput = (EditText)findViewById(R.id.commentEntry);

            textInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Enter sends instead of inserting a newline. Only ACTION_DOWN is handled, so
                    // one press sends once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendText();
                        result = true;
                    }
                    return result;
                }
            });
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Whitespace-only text keeps the button disabled. Alpha 128 of 255 shows it at
                    // half opacity.
                    String text = textInput.getText().toString().trim();
                    int len = text.length();
                    if (len == 0) {
                        sendButton.setEnabled(false);
                        sendButton.getBackground().setAlpha(128);
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.getBackground().setAlpha(255);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        if (sendButton == null) {
            sendButton = (ImageButton)findViewById(R.id.com_sendButton);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendText();
                }
            });
        }
        sendButton.setEnabled(false);
        sendButton.getBackground().setAlpha(128);
    }

    private void sendText() {
        String text = textInput.getText().toString().trim();
        // Empty or whitespace-only input is ignored, as is input before the data has loaded.
        if (text.length() > 0 && controller != null) {
            controller.AddComment(this, text);
            textInput.setText("");
            // Scroll to the last row, then bump the node's comment count locally.
            listView.setSelection(controller.size()-1);
            node.addComment();

            MyMixPanel.newEvent("Commented On Node").addNodeToProps(node).queue(this);
        }
    }

    private void switchToLoggedInMode() {
        // With two children, showNext toggles. The check keeps a second call from flipping back to
        // the login view.
        if (loggedInView == switcher.getNextView()) {
            switcher.showNext();
        }
        setupForLoggedInState();
        textInput.setInputType(
                InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    /**
     * Called from both listeners. Needs both node and user, so a failed user load leaves the list
     * unset. Builds a new adapter each time it passes.
     */
    private void setupForData() {
        if ((node != null) && (loggedInUser != null)) {
            controller = CommentListList.getInstance().getCommentsForUuid(scid);
            adapter = new CommentAdapter();
            setListAdapter(adapter);
            listView.setOnScrollListener(controller.createScrollListener(BaseApplication.getContext()));
            controller.setView(listView);
            // The controller's total comes from the node's count.
            controller.setNumberOfComments(node.getCommentCount());
            listener = null;
        }
    }

    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            node = item;
            setupForData();
        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not comments", R.string.error);
            // The error dialog is set to dismiss its caller.
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
    }

    class UserStoreListener implements Store.StoreListener<User> {
        @Override
        public void requestSuccess(User item) {
            loggedInUser = item;
            setupForData();
            userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }

    /**
     * -1 means no row is chosen, so nothing is deleted.
     */
    @Override
    public void onClick(int itemClicketType) {
        if (menuClickItem != -1) {
            deleteComment(menuClickItem);
        }
    }

    private int menuClickItem = -1;
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result;
        if (menuClickItem == -1) {
            result = false;
        } else {
            deleteComment(menuClickItem);
            result = true;
        }
        return result;
    }


    /**
     * Reads straight from the controller. Positions whose comment isn't downloaded yet return null
     * and show a placeholder row.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return controller.size();
        }

        @Override
        public Object getItem(int position) {
            return controller.getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Comment comment = controller.getComment(position);
            View rowView = convertView;
            // Child views are found once per inflated row and cached as tags keyed by their ids.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_comment_item, parent, false);

                View tv = rowView.findViewById(R.id.com_user_thumb);
                rowView.setTag(R.id.com_user_thumb, tv);

                tv = rowView.findViewById(R.id.com_user_name_body);
                ((TextView)tv).setMovementMethod(new TextTouchMovementMethod());
                ((TextView)tv).setLinkTextColor(0xFF000000);
                tv.setLongClickable(true);
                rowView.setTag(R.id.com_user_name_body, tv);

                tv = rowView.findViewById(R.id.com_date);
                rowView.setTag(R.id.com_date, tv);
            }

            TextView tv = (TextView)rowView.getTag(R.id.com_user_name_body);
            ImageView iv = (ImageView)rowView.getTag(R.id.com_user_thumb);
            if (comment == null) {
                tv.setText("Downloading...");
                ((TextView)rowView.getTag(R.id.com_date)).setText("");

                // INVISIBLE rather than GONE keeps the avatar's space, so placeholder rows keep
                // their layout.
                iv.setVisibility(View.INVISIBLE);
            } else {
                UserClicker userClicker = null;
                if (comment != null) {
                    // A comment without author info is attributed to the logged-in user, both here
                    // and in getUserText.
                    if (comment.getCommentAuthor() != null) {
                        userClicker = new UserClicker(comment.getOwnerUuid());
                    } else {
                        userClicker = new UserClicker(PassportUser.getLoggedInUserUuid());
                    }
                }
                rowView.setTag(R.id.com_user_clicker, userClicker);

                // The "##" tokens mark the span SpanSetter makes clickable, e.g. "##name## body
                // text".
                CharSequence displayText = "##" + getUserText(position) + "## " + comment.getBody();
                displayText = SpanSetter.setSpanBetweenTokens(displayText, "##", new ClickableBasedSpan(userClicker));
                tv.setText(displayText);

                TextView dateView = (TextView)rowView.getTag(R.id.com_date);
                dateView.setText( getDateString(position));
                iv.setVisibility(View.VISIBLE);
                dateView.setLongClickable(true);

                String thumUrl;
                // An empty owner thumbnail falls back to the logged-in user's picture.
                if (comment.getOwnerThumbUrl().isEmpty()) {
                    thumUrl = loggedInUser.getPicURL();
                } else {
                    thumUrl = comment.getOwnerThumbUrl();
                }

                if (userClicker != null) {
                    iv.setOnClickListener(userClicker);
                }

                // Sized for the comment thumbnail dimension. The server prefix is added when
                // needed, with a placeholder image while loading.
                String lThumbUrl = ImageUrlBuilder.makeBuilder(thumUrl).setImageSizeResource(R.dimen.comment_user_thumb_size).build();
                Picasso.with(BaseApplication.getContext()).load(PassportServer.addServerIfNeeded(lThumbUrl)).placeholder(R.drawable.missing_userpic).into(iv);
                ViewTouchFader.fadeViewOnTouch(iv, 0.5f);
                rowView.setLongClickable(true);
            }

            return rowView;
        }

        /**
         * An empty name while the user isn't loaded. Otherwise the author's name is clickable, or
         * the logged-in user's name is shown.
         */
        private CharSequence getUserText(int position) {
            CharSequence text;
            if (loggedInUser == null) {
                text = "";
            } else if (controller.getComment(position) == null) {
                text = loggedInUser.getDisplayName();
            } else {
                Comment.CommentUser owner = controller.getComment(position).getCommentAuthor();
                if (owner != null) {
                    UserClicker us = new UserClicker(owner.getUuid());
                    text = SpanSetter.setSpanOnString(owner.getDisplayName(), new ClickableBasedSpan(us));
                } else {
                    text = loggedInUser.getDisplayName();
                }
            }
            return text;
        }

        /**
         * Only called for non-null comments. A null time string shows "just now", anything else a
         * fuzzy interval ending in " ago".
         */
        public CharSequence getDateString(int position) {
            String timeString = controller.getComment(position).getTimeString();
            CharSequence result;
            if (timeString == null) {
                result = "just now";
            } else {
                FuzzyDate fd = new FuzzyDate();
                fd.setPostFix(" " + getResources().getString(R.string.ago));
                result = fd.getIntervalString_String(timeString);
            }
            return result;
        }
    }

    /**
     * Needs controller and node set, i.e. setupForData has run. Also decrements the node's comment
     * count.
     */
    private void deleteComment(int position) {
        controller.removeComment(position);
        node.removeComment();
    }

}
