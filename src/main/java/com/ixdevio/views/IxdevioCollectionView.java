/*
 * Shows one named collection as a title, an optional empty-state message, a "see all" row and a
 * strip of child views held in `items`. `setCollection` stores the collection and runs
 * `displayData`, which sets the texts, rebuilds the children through `makeChildViews` and
 * `addPodChildren`, turns "see all" on or off, and then gives each pod's scid to its
 * `PodGridItemView`. Children are reused between calls: only the difference in count is added or
 * removed, unless the collection type changes. For sub type 0 an `AddPodView` sits at child 0, so
 * pod views start at index 1. `setGridViewController` should be called before `setCollection`,
 * because the grid controller is handed to children only when they are created.
 */
package com.ixdevio.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.model.IxdevioPodCollection;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ViewTouchFader;

public class IxdevioCollectionView extends LinearLayout {

    private TextView emptyCollectionText;
    private TextView name;
    View seeAllParentLayout;
    View seeAllText;
    private LinearLayout items;
    /**
     * Stays null until `setCollection`; while it is null, `displayData` does nothing.
     */
    private IxdevioCollection<?> collection = null;
    private IxdevioCollectionViewController controller = null;
    /**
     * Passed to each child only when that child is created, so changing it later does not reach
     * children that already exist.
     */
    private PodGridItemView.PodGridItemViewController giController = null;

    class CollectionTypes {
        static final int UNKNOWN = 0;
        static final int POD = 1;
    }
    /**
     * Records which kind of children currently fill `items`; `makeChildViews` clears them all when
     * the kind changes.
     */
    private int collectionType = CollectionTypes.UNKNOWN;
    /**
     * Set only when an `AddPodView` is created; `getAddPodHintView` returns null before that.
     */
    private View hintView = null;

    public interface IxdevioCollectionViewController {
        void titleClicked(IxdevioCollection<?> collection);
    }

    public IxdevioCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ixdevio_collection, this, true);
        emptyCollectionText = (TextView) findViewById(R.id.cv_empty_collection);
        name = (TextView) findViewById(R.id.cv_name);
        seeAllParentLayout = findViewById(R.id.see_all_parent_view);
        // Forwards whichever collection is current at click time; `setupSeeAll` decides whether
        // this row is clickable at all.
        seeAllParentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != controller) {
                    controller.titleClicked(collection);
                }
            }
        });
        seeAllText = findViewById(R.id.cv_all);
        items = (LinearLayout) findViewById(R.id.cv_items);
    }

    public IxdevioCollectionView(Context context) {
        this(context, null);
    }

    public void setCollection(IxdevioCollection collection) {
        this.collection = collection;
        displayData();
    }

    public void setController(IxdevioCollectionViewController controller) {
        this.controller = controller;
    }

    public void setGridViewController(PodGridItemView.PodGridItemViewController controller) {
        giController = controller;
    }

    public View getAddPodHintView() {
        return hintView;
    }

    private void makeChildViews() {
        // An empty collection drops every child, including the `AddPodView`; `addPodChildren` puts
        // the `AddPodView` back for sub type 0.
        if (collection.isEmpty()) {
            items.removeAllViews();
        }
        final int desiredCollectionType = calcCollectionType();
        // Children of one kind cannot be reused for another kind. On the first pod collection the
        // type goes from UNKNOWN to POD, so this clears `items` once.
        if (desiredCollectionType != collectionType) {
            items.removeAllViews();
            collectionType = desiredCollectionType;
        }
        // Only pod collections get children; any other type leaves `items` empty.
        switch (collectionType) {
            case CollectionTypes.POD:
                addPodChildren();
                break;
            default:
                break;
        }
    }

    private void addPodChildren() {
        // Sub type 0 is the user's own pods; they start with an Add Pod view
        Boolean mine = false;
        if (collection.getSubType() == 0) {
            mine = true;
            // The Add Pod view is always inserted as child 0.
            if (!(items.getChildAt(0) instanceof AddPodView)) {
                AddPodView view = new AddPodView(getContext());
                view.setController(giController);
                items.addView(view, 0);
                hintView = view;
            }
        } else if (items.getChildAt(0) instanceof AddPodView) {
            items.removeViewAt(0);
        }
        // The `AddPodView` is not counted. Example: sub type 0 with 4 children and 5 pods gives
        // current 3, required 5, so 2 views are made.
        int numCurrentViews = items.getChildCount() - ((mine == false) ? 0 : 1);
        int numRequiredViews = collection.size();
        int numViewsToMake = numRequiredViews - numCurrentViews;
        // New views are appended at the end, which keeps the `AddPodView` at index 0.
        if (numViewsToMake > 0) {
            for (int i = 0; i < numViewsToMake; i++) {
                PodGridItemView view = new PodGridItemView(getContext());
                view.setController(giController);
                view.setShowAsMine(mine);
                items.addView(view);
            }
        } else if (numViewsToMake < 0){
            // remove Views
            items.removeViews(items.getChildCount() + numViewsToMake, (numViewsToMake * -1));
        }
    }

    private int calcCollectionType() {
        return (collection instanceof IxdevioPodCollection) ? CollectionTypes.POD : CollectionTypes.UNKNOWN;
    }

    private void displayData() {
        if (null != collection) {
            name.setText(collection.getName());
            setupEmptyText();
            // Must run before the scid loop, so that there is exactly one `PodGridItemView` per
            // pod for the cast below.
            makeChildViews();
            setupSeeAll(! collection.isEmpty());
            if (! collection.isEmpty()) {
                if (collection instanceof IxdevioPodCollection) {
                    IxdevioPodCollection podCollection = (IxdevioPodCollection) collection;
                    // For sub type 0, index 0 holds the `AddPodView`, so pod views start at 1.
                    int i = collection.getSubType() == 0 ? 1 : 0;
                    for (int j = 0; j < collection.size(); j++) {
                        PodGridItemView view = (PodGridItemView) items.getChildAt(i++);
                        // Each call starts a fresh node request in the child, even if that child
                        // already showed this scid.
                        view.setScid(podCollection.getPodScid(j));
                    }
                }
            }
            requestLayout();
        }
    }

    private void setupEmptyText() {
        // The message appears only when the collection is empty and supplies a non-empty empty
        // string.
        if (collection.isEmpty()) {
            if (! TextUtils.isEmpty(collection.getEmptyString())) {
                emptyCollectionText.setVisibility(VISIBLE);
                emptyCollectionText.setText(collection.getEmptyString());
            } else {
                emptyCollectionText.setVisibility(GONE);
                emptyCollectionText.setText("");
            }
        } else {
            emptyCollectionText.setVisibility(GONE);
            emptyCollectionText.setText("");
        }
    }

    /**
     * The click listener set in the constructor stays attached; `enabled` only switches
     * clickability, the touch fader and the label.
     */
    private void setupSeeAll(boolean enabled) {
        if (enabled) {
            ViewTouchFader.fadeViewOnTouch(seeAllParentLayout, 0.5f);
            seeAllParentLayout.setClickable(true);
            seeAllText.setVisibility(VISIBLE);
        } else {
            ViewTouchFader.removeFader(seeAllParentLayout);
            seeAllParentLayout.setClickable(false);
            seeAllText.setVisibility(GONE);
        }
    }
}
