/*
 * Builds a three-part header bar: a left button area, a single-line title and a right button area,
 * which onMeasure and onLayout size and place by hand. Static factory methods create the buttons
 * (image, text, inflated and like views), and each gets a long-press hint toast that positionToast
 * places under the button. Callers add buttons through addViewToLeft and addViewToRight, which
 * also post a TouchDelegate that stretches the button's touch area to the bar's full height. The
 * view type picks the padding and the back-button drawable, and setForLargeRightView hides the
 * title so the right area takes its space.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.CommentListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.CommentActivity;
import com.ixdevio.ixdevio.lib.EditProfile;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.util.CommentController;
import com.ixdevio.util.ViewTouchFader;

public class HeaderBarView extends ViewGroup {

    /**
     * Created in the constructor and added as children in the order left, title, right.
     */
    LinearLayout leftArea = null;
    LinearLayout rightArea = null;
    Title titleView = null;
    /**
     * Set by setDefaultSetupDone; the next addViewToLeft first removes the left area's existing
     * children and clears the flag, so a default button can be replaced once.
     */
    private boolean defaultSetup = false;
    /**
     * When true, the title is hidden and the right area is measured to fill the width beside the
     * left area; see onMeasure and layoutForLargeRight.
     */
    private boolean isLargeRight = false;
    /**
     * Read by makeBackButton, so setViewType must run before makeBackButton for a POD bar to get
     * its own back drawable.
     */
    private HeaderBarTypes viewType = HeaderBarTypes.IXDEVIO_PLAYER;

    /**
     * Each type carries the drawable used for its back button.
     */
    public enum HeaderBarTypes {
        POD(R.drawable.btn_pod_back),
        IXDEVIO_PLAYER(R.drawable.btn_back);

        private int backButtonDrawableId;

        HeaderBarTypes(int bbdi) {
            backButtonDrawableId = bbdi;
        }

        public int getbackButtonDrawableId() {
            return backButtonDrawableId;
        }
    }

    /**
     * The title is single-line and ellipsized at the end, so when onMeasure shrinks it to the free
     * space, long text ends in an ellipsis.
     */
    public HeaderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        leftArea = new LinearLayout(context);
        leftArea.setId(R.id.hb_left_area);
        leftArea.setGravity(Gravity.CENTER_VERTICAL);
        addView(leftArea);

        titleView = new Title(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);

        rightArea = new LinearLayout(context);
        rightArea.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The right container can take focus ahead of its children, so a text field placed there
        // is not focused just because the area gained focus.
        rightArea.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        rightArea.setFocusableInTouchMode(true);
        addView(rightArea);
    }

    /******** View makers *********/

    public static View makeAcceptButton(final Activity activity) {
        // Image button with a hint only; the caller sets the click action.
        View view = makeImageButton(activity, R.drawable.btn_accept_small);
        setOnLongClickListener(view, R.string.button_hint_done, activity);
        return view;
    }
    public static View makeWhiteAcceptButton(final ActivityBasedIxdevioActivity activity) {
        View view = makeImageButton(activity, R.drawable.white_accept);
        setOnLongClickListener(view, R.string.button_hint_done, activity);
        return view;
    }
    /**
     * Inflates with the application-wide inflater from PassportApplication. The field fills its
     * container, keeps one line, selects all its text when focused and shows a search action on
     * the keyboard.
     */
    public static EditText makeTextField(IxdevioActivity ra) {
        LayoutInflater inflater = (LayoutInflater) PassportApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EditText view = (EditText) inflater.inflate(R.layout.header_text_field, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setSingleLine();
        view.setSelectAllOnFocus(true);
        view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        return view;
    }
    /**
     * Exit button: the activity runs its handleUserExit step before it is finished.
     */
    public static View makeCancelButton(final ActivityBasedIxdevioActivity activity) {
        View view = makeImageButton(activity, R.drawable.btn_close);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleUserExit();
                activity.finish();
            }
        });
        setOnLongClickListener(view, R.string.button_hint_cancel, activity);
        return view;
    }
    public static View makeWhiteBackButton(final ActivityBasedIxdevioActivity activity) {
        View view = makeImageButton(activity, R.drawable.btn_back_white);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleUserExit();
                activity.finish();
            }
        });
        setOnLongClickListener(view, R.string.button_hint_cancel, activity);
        return view;
    }
    /**
     * Opens EditProfile and passes uuid as the "uuid" extra.
     */
    public static View makeSettingsButton(final ActivityBasedIxdevioActivity ba, final String uuid) {
        View view = makeImageButton(ba, R.drawable.btn_settings);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ba, EditProfile.class);
                intent.putExtra("uuid", uuid);
                ba.startActivity(intent);
            }
        });
        setOnLongClickListener(view, R.string.button_hint_edit_profile, ba);
        return view;
    }
    /**
     * Casts ra to Activity for the hint, so ra must be an Activity subclass.
     */
    public static View makeEditButton(IxdevioActivity ra, int buttonHintRessource) {
        View view = makeImageButton(ra.getActivity(), R.drawable.btn_settings);
        setOnLongClickListener(view, buttonHintRessource, (Activity) ra);
        return view;
    }
    public static View makeInfoButton(Activity ctx) {
        View view = makeImageButton(ctx, R.drawable.header_new_info);
        setOnLongClickListener(view, R.string.button_hint_info, ctx);
        return view;
    }
    /**
     * Plain Button with the art as a left compound drawable, 20 sp white text and no background,
     * so only the icon and the label show.
     */
    private static View makeTextButton(ActivityBasedIxdevioActivity ra, int bkgArtId) {
        Button view = new Button(ra);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setCompoundDrawablesWithIntrinsicBounds(bkgArtId, 0, 0, 0);
        view.setTextSize(20);
        view.setTextColor(Color.WHITE);

        BaseApplication.getContext().getAssets();

        view.setBackgroundDrawable(null);

        return view;
    }
    /**
     * Text button whose label is the comment count for contentuuid; the CommentController fills
     * the label and refreshes it.
     */
    public static View makeCommentButton(final ActivityBasedIxdevioActivity ba,
                                         final String contentuuid) {
        Button view = (Button) makeTextButton(ba, R.drawable.btn_comments_hb);
        view.setId(R.id.follow_btn);
        // Overrides the white text set by makeTextButton with opaque black.
        view.setTextColor(Color.parseColor("#FF000000"));
        CommentController cc = CommentListList.getInstance()
                .getCommentsForUuid(contentuuid);
        cc.displayAndRefreshCountInView(BaseApplication.getContext(), view,
                null, true, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for all comments of this uuid before CommentActivity opens with the same
                // uuid as its "uuid" extra.
                CommentListList.getInstance()
                        .getCommentsForUuid(contentuuid)
                        .getAllComments(ba);
                Intent intent = new Intent(ba, CommentActivity.class);
                intent.putExtra("uuid", contentuuid);
                ba.startActivity(intent);
            }
        });
        setOnLongClickListener(view, R.string.button_hint_post_comment, ba);
        return view;
    }
    /**
     * Inflates any layout without a parent, then gives it wrap-content params for a LinearLayout
     * area.
     */
    public static View makeCustomViewButton(Activity ba, int layout, int buttonHintRessource,
                                            boolean isRightButton) {
        View view = LayoutInflater.from(ba).inflate(layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);

        if (isRightButton)
            setOnLongClickListener(view, buttonHintRessource, ba);
        else
            setOnLongClickListener(view, buttonHintRessource, ba);

        return view;
    }
    public static LikesView makeCustomLikeButton(final Activity ba, int layout, int buttonHintRessource,
                                                 boolean isRightButton, final Node node) {
        // Only node is used from the arguments; without a node the LikesView shows its raw layout
        // and has no click handlers, because setNode installs them.
        LikesView lv = new LikesView(ba);
        if (node != null) {
            lv.setNode(node);
        }
        return lv;
    }
    public static View makePulloutMenuButton(final IxdevioActivity activity) {
        View view = makeImageButton(activity.getActivity(), R.drawable.btn_menu);
        view.setContentDescription("header pull out menu");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the activity's pull-out menu.
                activity.getMenu().toggle(true);
            }
        });
        setOnLongClickListener(view, R.string.button_hint_menu, (Activity) activity);
        return view;
    }
    /**
     * Inflates the add-button layout, fades it to half opacity while touched and adds the hint;
     * the caller sets the click action.
     */
    public static View makeAddButton(final Activity ctx, final int buttonHintId) {
        LayoutInflater li = LayoutInflater.from(ctx);
        View view = li.inflate(R.layout.view_add_button_hb_new, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        ViewTouchFader.fadeViewOnTouch(view, 0.5f);
        setOnLongClickListener(view, buttonHintId, ctx);
        return view;
    }
    public static View makeMenuButton(final Activity activity,
                                      final PopupMenu.OnMenuItemClickListener listener,
                                      final int menuID) {
        View view = makeImageButton(activity, R.drawable.btn_popup_menu);
        setOnLongClickListener(view, R.string.tooltip_menu_button, activity);
        // With menuID 0 no click listener is set. Otherwise each tap builds a fresh PopupMenu
        // anchored to the button, inflated from menuID and wired to listener.
        if (menuID != 0) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, view);
                    popup.setOnMenuItemClickListener(listener);
                    popup.inflate(menuID);
                    popup.show();
                }
            });
        }
        return view;
    }

    /**
     * Places the toast horizontally centred just below view, in coordinates relative to the
     * window's visible display frame.
     */
    public static void positionToast(Toast toast, View view, Window window, int offsetX, int offsetY) {

        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        int[] viewLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        // Turns the view's window position into offsets from the visible frame, for example below
        // a status bar.
        int viewLeft = viewLocation[0] - rect.left;
        int viewTop = viewLocation[1] - rect.top;

        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, 0);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, 0);

        // Specs with mode 0 (UNSPECIFIED), sized to the screen, let the toast report its natural
        // width before it is shown.
        toast.getView().measure(widthMeasureSpec, heightMeasureSpec);

        int toastWidth = toast.getView().getMeasuredWidth();

        // Example: viewLeft 100, view width 60, toast width 120 and offsetX 0 give X = 100 + (60 -
        // 120) / 2 = 70, so the toast hangs 30 px past each side of the view.
        int toastX = viewLeft + ((view.getWidth() - toastWidth) / 2) + offsetX;
        int toastY = viewTop + view.getHeight() + offsetY;
        toast.setGravity(Gravity.TOP | Gravity.LEFT, toastX, toastY);
    }

    /**
     * A long press gives a 50 ms vibration and a short toast of the text resource under the view;
     * returning true consumes the press, so no click follows.
     */
    public static void setOnLongClickListener(final View v, final int text, final Activity ctx) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vib = (Vibrator) BaseApplication.getContext().
                        getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(50);
                Toast toast = Toast.makeText(BaseApplication.getContext(), text,
                        Toast.LENGTH_SHORT);
                // The comment button's hint sits 20 px above the button's bottom edge; every other
                // hint sits 8 px below it.
                if (text == R.string.button_hint_post_comment) {
                    positionToast(toast, v, ctx.getWindow(), 0, -20);
                } else {
                    positionToast(toast, v, ctx.getWindow(), 0, 8);
                }
                toast.show();
                return true;
            }
        });
    }

    /**
     * Base for most buttons: an ImageView that shows the drawable at its intrinsic size.
     */
    public static View makeImageButton(Activity ctx, int bkgArtId)
    {
        ImageView view = new ImageView(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setImageResource(bkgArtId);
        return view;
    }
    /**
     * Image button with a hint; the caller sets the click action.
     */
    public static View makePostButton(IxdevioActivity activity, String uuid, int requestCode) {
        View view = makeImageButton(activity.getActivity(), R.drawable.btn_post_hb);
        setOnLongClickListener(view, R.string.button_hint_post, (Activity) activity);
        return view;
    }

    public static View makeShareButton(final Activity activity, final String scid) {
        ImageView view = new ImageView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setImageResource(R.drawable.header_new_share);
        ViewTouchFader.fadeViewOnTouch(view, 0.5f);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Constructing NodeSharer with scid and activity is the whole action; the instance
                // is not kept.
                new NodeSharer(scid, activity);
            }
        });

        // add padding to where button 'appears' to begin
        int pxPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        // 8 dp in pixels for the current density, for example 16 px at density 2.0, applied only
        // on the right.
        view.setPadding(0, 0, pxPadding, 0);
        setOnLongClickListener(view, R.string.share, activity);
        return view;
    }


    /**
     * Both types use the same background and read their side padding from headerbar_side_margins.
     */
    public void setViewType(HeaderBarTypes viewType) {
        this.viewType = viewType;

        int padding = (int) getResources().getDimension(R.dimen.headerbar_side_margins);
        int paddingPodLeft = (int) getResources().getDimension(R.dimen.headerbar_side_margins);

        switch (viewType) {
            case POD:
                setBackgroundResource(R.drawable.background_default_header_bar);
                setPadding(paddingPodLeft, 0, padding, 0);
                break;
            case IXDEVIO_PLAYER:
                setBackgroundResource(R.drawable.background_default_header_bar);
                setPadding(padding, 0, padding, 0);
                break;
            default:
                throw new IllegalArgumentException("unkonwn view type");
        }
    }

    /**
     * Measures every child without constraints to learn natural widths, then re-measures only the
     * child whose size the chosen layout fixes. Example with width 400, all padding 10, lw 50 and
     * rw 80: room for the title is 400 - 50 - 80 - 20 - 20 = 230. A 200 px title fits, so both
     * areas are forced to 80 px and the title stays centred; a 300 px title is forced to 230 px
     * and ellipsized.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int anyOldSpec = MeasureSpec.makeMeasureSpec(0 , MeasureSpec.UNSPECIFIED);

        // Unspecified specs give each child its natural size.
        measureChildren(anyOldSpec, anyOldSpec);

        int lw = leftArea.getMeasuredWidth();
        int rw = rightArea.getMeasuredWidth();
        int tw = titleView.getMeasuredWidth();

        if (isLargeRight) {
            // See layoutForLargeRight
            int width = myWidth - getPaddingRight() - getPaddingLeft() * 2
                    - lw;
            rightArea.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    anyOldSpec);
        } else if (tw < myWidth - lw - rw - getPaddingLeft() * 2 - getPaddingRight() * 2) {
            // See layoutForTitle
            // Title fits, fixed width for left and right.
            int width = Math.max(lw, rw);
            leftArea.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), anyOldSpec);
            rightArea.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), anyOldSpec);
        } else {
            // Title is too long. Shrink it
            int desiredTextWidth = Math.min(tw, myWidth - lw - rw - getPaddingLeft() * 2 - getPaddingRight() * 2);
            titleView.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.EXACTLY), anyOldSpec);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Uses the measured widths from onMeasure, so both methods must agree on isLargeRight.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isLargeRight) {
            layoutForTitle(l, t, r, b);
        } else {
            layoutForLargeRight(l, t, r, b);
        }
    }

    // Layout algorithm 2 - used when the right side takes up the entire remaining width.
    private void layoutForLargeRight(int l, int t, int r, int b) {
        int baseL = getPaddingLeft();
        int baseR = r - l - getPaddingRight();

        int lw = leftArea.getMeasuredWidth();
        int rw = rightArea.getMeasuredWidth();

        int rl = baseL + lw;
        int rr = baseR - rw;

        leftArea.layout(baseL, 0, rl, b - t);
        rightArea.layout(rr, 0, baseR, b - t);
    }

    // Layout algorithm 1 for left title right
    private void layoutForTitle(int l, int t, int r, int b) {
        // Coordinates are relative to this view, so r - l is its width.
        int baseL = getPaddingLeft();
        int baseR = r - l - getPaddingRight();

        int lw = leftArea.getMeasuredWidth();
        int rw = rightArea.getMeasuredWidth();
        int tw = titleView.getMeasuredWidth();

        int tl, tr;
        int rl = baseL + lw;
        int rr = baseR - rw;

        // Title will fit
        if (tw < rr - rl - getPaddingRight() - getPaddingRight()) {
            // Button ---- Title ---- Button, center the title
            tl = (r-l-tw)/2;
            tr = tl+tw;
        } else {
            // Align title with button
            // Button --- Title ---- Button
            tr = rr - getPaddingRight();
            tl = tr-tw;
        }

        // The title is centred vertically, and the areas fill the full height.
        int tt = (b - t - titleView.getMeasuredHeight())/2;
        int tb = tt+titleView.getMeasuredHeight();
        titleView.layout(tl, tt, tr, tb);

        leftArea.layout(baseL, 0, rl, b - t);
        rightArea.layout(rr, 0, baseR, b - t);
    }

    /**
     * Only switches the mode and asks for layout; a later setTitle makes the title visible again
     * but leaves isLargeRight set.
     */
    public void setForLargeRightView() {
        if (rightArea != null) {
            titleView.setVisibility(View.GONE);
            isLargeRight = true;
            requestLayout();
        }
    }

    public void clearRightViews() {
        if (rightArea != null) {
            rightArea.removeAllViews();
        }
    }

    /**
     * Appends to the left area. The touch delegate is posted so that it runs after layout, when
     * the new view's hit rect is known.
     */
    public void addViewToLeft(View view) {
        ViewTouchFader.fadeViewOnTouch(view, 0.5f);
        if (leftArea != null) {
            if (defaultSetup) {
                leftArea.removeAllViews();
                defaultSetup = false;
            }
            leftArea.setVisibility(View.VISIBLE);
            leftArea.addView(view);
            leftArea.post(getTouchDelegateAction(leftArea, view));
            requestLayout();
        }
    }

    public void removeViewFromRight(View view) {
        if (rightArea != null) {
            rightArea.removeView(view);
        }
    }

    /**
     * Inserts at index 0, so each new view goes before the earlier ones: adding A and then B shows
     * B, A.
     */
    public void addViewToRight(View view) {
        ViewTouchFader.fadeViewOnTouch(view, 0.5f);
        if (rightArea != null) {
            if (rightArea.getChildCount() != 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                view.setLayoutParams(params);
            }
            rightArea.setVisibility(View.VISIBLE);
            rightArea.addView(view,0);
            rightArea.post(getTouchDelegateAction(rightArea, view));
            requestLayout();
        }
    }

    /**
     * Extends the delegate's hit rect to the bar's full height and by half the button spacing on
     * each side, clamped at 0 on the left. A view holds one TouchDelegate, so each run replaces
     * the parent's previous one.
     */
    private Runnable getTouchDelegateAction(final View parent, final View delegate) {
        return new Runnable() {
            @Override
            public void run() {
                Rect touchRect = new Rect();
                delegate.getHitRect(touchRect);

                touchRect.top = 0;
                touchRect.bottom = (int) getResources().getDimension(R.dimen.headerbar_height);

                touchRect.left = Math.max(0, touchRect.left - (int) getResources().getDimension(R.dimen.headerbar_btn_spacing)/2);
                touchRect.right += (int) getResources().getDimension(R.dimen.headerbar_btn_spacing)/2;

                TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);
                parent.setTouchDelegate(touchDelegate);
            }
        };
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * colorString must be a form that Color.parseColor accepts, such as "#RRGGBB", or parseColor
     * throws IllegalArgumentException.
     */
    public void setTitleTextColor(String colorString) {
        if (titleView != null) {
            titleView.setTextColor(Color.parseColor(colorString));
        }
    }

    public void setDefaultSetupDone() {
        defaultSetup = true;
    }

    /**
     * An instance method because the drawable depends on this bar's viewType; like the cancel
     * button, it runs handleUserExit before finish.
     */
    public View makeBackButton(final IxdevioActivity ra) {
        View view = makeImageButton(ra.getActivity(), viewType.getbackButtonDrawableId());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ra.handleUserExit();
                ra.finish();
            }
        });
        setOnLongClickListener(view,R.string.button_hint_back, (Activity) ra);
        return view;
    }
}
