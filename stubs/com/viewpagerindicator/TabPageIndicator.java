/*
 * A replacement of ViewPagerIndicator (com.viewpagerindicator.TabPageIndicator) written for this
 * project, with only the members the code calls (including getTabView, which the project added).
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager: the page title as text and, for an
 * IconPagerAdapter, the page icon as a compound drawable. Tapping a tab shows its page; the tab
 * of the page shown is selected. The pager's page changes are passed on to the listener set by
 * setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = tabLayout.indexOfChild(view);
            if (index >= 0 && viewPager != null) {
                viewPager.setCurrentItem(index);
            }
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The tab view of a page (a TextView), or null if there is no such page. */
    public View getTabView(int index) {
        return tabLayout.getChildAt(index);
    }

    /**
     * Reads the titles and icons again. The tab views already there are kept (with whatever the
     * caller did to them); tabs are only added or removed when the page count changed.
     */
    public void notifyDataSetChanged() {
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = null;
        if (adapter instanceof IconPagerAdapter) {
            iconAdapter = (IconPagerAdapter) adapter;
        }
        int count = adapter.getCount();
        while (tabLayout.getChildCount() > count) {
            tabLayout.removeViewAt(tabLayout.getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            if (tab == null) {
                tab = makeTab();
                tabLayout.addView(tab, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            int iconResId = iconAdapter != null ? iconAdapter.getIconResId(i) : 0;
            tab.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        setCurrentTab(viewPager.getCurrentItem());
        requestLayout();
    }

    private TextView makeTab() {
        TextView tab = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        tab.setPadding(padding, padding, padding, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setFocusable(true);
        tab.setOnClickListener(tabClickListener);
        return tab;
    }

    private void setCurrentTab(int index) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == index);
        }
        final View tab = tabLayout.getChildAt(index);
        if (tab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
