/*
 * A replacement of ViewPagerIndicator (com.viewpagerindicator.IconPagerAdapter) written for this
 * project, with only the members the code calls.
 */
package com.viewpagerindicator;

/** A pager adapter whose pages have an icon, shown on their tab by TabPageIndicator. */
public interface IconPagerAdapter {
    /** The drawable resource of the page's icon, 0 for none. */
    int getIconResId(int index);

    int getCount();
}
