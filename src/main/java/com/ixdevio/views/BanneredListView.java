/*
 * Extends a list so that, once a banner header is set, a filler footer grows to pad short content.
 * setBannerView must run before any other header is added and before setAdapter, which inflates
 * the filler footer and attaches it only when a banner exists. On each measure pass the headers
 * and the other footers are measured, and item height is estimated as one sample item times the
 * item count. The filler then takes what remains of the target height, or is hidden when the
 * content already exceeds it.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class BanneredListView extends ListView {
    private boolean hasBanner;
    /**
     * Hold every header and every footer except the filler, in insertion order; headers.get(0) is
     * the banner whenever hasBanner is true.
     */
    private List<View> headers;
    private List<View> footers;

    View filler;
    View footer;
    int lastKnownNumberOfItems = 0;
    int lastKnownNumberOfChildren = 0;

    final int screenHeight;

    private int lastHeight;

    public BanneredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasBanner = false;
        headers = new ArrayList<View>();
        footers = new ArrayList<View>();
        lastHeight = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
    }

    public BanneredListView(Context context) {
        this(context, null);
    }

    public void setBannerView(View v, Object data, boolean isSelectable) {
        if (getHeaderViewsCount() != 0) {
            // Throws if any header already exists, so the banner is always the first header and
            // index 0 in headers.
            throw new IllegalAccessError("Banner must be added first");
        }
        addHeaderView(v, data, isSelectable);
        hasBanner = true;
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        headers.add(v);
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
        // The one-argument addFooterView used in setAdapter routes to this method, so the check
        // keeps the filler out of the footers measured as content.
        if (v != footer)
            footers.add(v);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new filler footer is inflated on every call, and filler stays null until this runs, so
        // setToGray needs an adapter set first.
        footer = inflater.inflate(R.layout.footer_filler, null, false);
        filler = footer.findViewById(R.id.filler);

        hideFiller();

        if (hasBanner)
            super.addFooterView(footer);

        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!hasBanner || getAdapter() == null)
            return;

        int height = getMeasuredHeight();

        if (getChildCount() == 0)
            return;

        lastKnownNumberOfItems = getAdapter().getCount();
        lastKnownNumberOfChildren = getChildCount();

        int headerViewHeights = 0;
        int footerViewHeights = 0;
        int numberOfItemViews = getChildCount();

        headerViewHeights = getHeightOfViews(headers, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        footerViewHeights = getHeightOfViews(footers, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        int minimumHeightFilledByOtherViews = headerViewHeights + footerViewHeights;
        // The target is the banner's height plus the list's measured height, so content has to
        // reach one banner height beyond the list's visible height before the filler disappears.
        int targetHeight = headers.get(0).getMeasuredHeight() + getMeasuredHeight();

        if (minimumHeightFilledByOtherViews > targetHeight) {
            hideFiller();
            return;
        }

        int heightOfItemContents = getContentItemsHeight();
        int totalHeight = minimumHeightFilledByOtherViews + heightOfItemContents;

        // For example, a 200-pixel banner as the only header, 100 of footers and five 80-pixel
        // items total 700; with a 1000-pixel list the target is 1200 and the filler gets 500.
        if (totalHeight > targetHeight) {
            hideFiller();
        }
        else {
            int fillerHeightRequired = targetHeight - totalHeight;
            showFiller(fillerHeightRequired);
        }

    }

    public void setToGray() {
        filler.setBackgroundColor(getContext().getResources().getColor(R.color.standard_divider_color));
    }

    /**
     * Takes the first child that is not a header as a sample and multiplies its height by the item
     * count. The wrapped adapter's count includes headers and footers, filler included, so both
     * counts are subtracted. Items of varying height are estimated from that one sample.
     */
    private int getContentItemsHeight() {
        View content = null;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (!headers.contains(v)) {
                content = v;
                break;
            }
        }
        int numberOfItemViews = getAdapter().getCount() - (getHeaderViewsCount() + getFooterViewsCount());
        int sizeOfOneItemView = content == null ? 0 : content.getMeasuredHeight();
        return content == null ? 0 : sizeOfOneItemView * numberOfItemViews;
    }

    private int getHeightOfViews(List<View> viewsToGetHeightOf, int maxWidth, int maxHeight) {
        int viewHeights = 0;
        for (View v : viewsToGetHeightOf) {
            // Each view is measured in unspecified mode, so its natural height is used regardless
            // of the list's bounds.
            v.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
            viewHeights += v.getMeasuredHeight();
        }
        return viewHeights;
    }

    private void hideFiller() {
        filler.setVisibility(View.GONE);
    }

    private void showFiller(int heightRequired) {
        // Layout params are only touched when the height changes, which keeps onMeasure from
        // requesting layout again for the same value. A filler hidden since is shown again.
        if (lastHeight != heightRequired) {
            lastHeight = heightRequired;
            ViewGroup.LayoutParams params = filler.getLayoutParams();
            params.height = heightRequired;
            filler.setLayoutParams(params);
        }
        filler.setVisibility(View.VISIBLE);
    }
}
