/*
 * Shows a fixed list of month and weekday names in a pull-to-refresh list, with a banner layout
 * above it that slides as the list scrolls. PixelScrollDetector reports scroll distance in pixels
 * to onScroll. onScroll shifts the banner's top margin by that amount, keeping it between minus
 * the banner height and zero. The pull-to-refresh list can also set that margin directly through
 * returnTranslationValue.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.util.PixelScrollDetector;

import java.util.ArrayList;
import java.util.Arrays;

public class ScrollingTechActivity extends ActivityBasedIxdevioActivity
    implements PixelScrollDetector.PixelScrollListener,
               PullToRefreshBase.ReturnTranslationValue {

    FrameLayout root     = null;
    PullToRefreshListView list = null;
    LinearLayout bannerLayout   = null;
    View banner   = null;
    View tabs     = null;

    String[] array = {
            "January", "February", "March",
            "April", "May", "June",
            "July", "August", "September",
            "October", "November", "December",
            "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday",
            "Sunday"
    };

    ArrayList<String> arrayList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_tech);

        // Arrays.asList is fixed-size and backed by the array, so it is copied into an ArrayList
        // for the adapter.
        arrayList = new ArrayList<>(Arrays.asList(array));

        setupWidgets();
    }

    private void setupWidgets() {
        root   = (FrameLayout)       findViewById(R.id.ST_root);

        list   = (PullToRefreshListView) findViewById(R.id.ST_list);

        bannerLayout = (LinearLayout) findViewById(R.id.ST_banner_layout);
        banner   = findViewById(R.id.ST_banner);
        tabs     = findViewById(R.id.ST_tabs);

        setupListView();
    }

    private void setupListView() {
        View topPadding = View.inflate(this, R.layout.list_header_scrolling_tech, null);
        list.setActivity(this);

        // The inflated header takes up space at the top of the list; null attaches no data and
        // false makes it non-selectable.
        list.getRefreshableView().addHeaderView(topPadding, null, false);

        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arrayList));
        list.setOnScrollListener(new PixelScrollDetector(this, this));
    }

    private void translateView(int verticalTranslation) {
        // getDimension returns pixels, so the threshold is the banner height in pixels, negated:
        // the farthest the banner may move up.
        float threshhold = (-1) * getResources().getDimension(R.dimen.banner_height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerLayout.getLayoutParams();
        // The margin is clamped to the range from threshold to 0. With a 100 px banner the
        // threshold is -100: margin -30 with delta -50 becomes -80, delta -90 would give -120 and
        // is clamped to -100, and delta +40 would give 10 and is clamped to 0.
        if (params.topMargin < threshhold) { // Top Margin already at/past min
            params.setMargins(0, (int)threshhold, 0, 0);
        }
        else if (params.topMargin + verticalTranslation < threshhold) { // Next translation reaches min
            params.setMargins(0, (int)threshhold, 0, 0);
        }
        else if (params.topMargin > 0) { // Top Margin already at/past max
            params.setMargins(0, 0, 0, 0);
        }
        else if (params.topMargin + verticalTranslation > 0) { // Next translation reaches max
            params.setMargins(0, 0, 0, 0);
        }
        else { // otherwise
            params.setMargins(0, params.topMargin + verticalTranslation, 0, 0);
        }

        // The params are set again so the layout applies the changed margin.
        bannerLayout.setLayoutParams(params);
    }

    @Override
    public void onScroll(AbsListView view, float deltaY) {
        // The cast truncates toward zero, so any scroll step under one pixel moves nothing.
        translateView((int) deltaY);
    }

    @Override
    public void returnTranslationValue(int value) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerLayout.getLayoutParams();
        // The value is negated and applied without the clamping that translateView uses, so a
        // value of 40 puts the top margin at -40.
        params.setMargins(0, (value * -1), 0, 0);
        bannerLayout.setLayoutParams(params);
    }
}
