/*
 * Stand-in for the listener of the open-source SwipeListView library (com.fortysevendeg.swipelistview,
 * not served by Maven Central): a class with do-nothing defaults that a screen overrides.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    /** The list's data changed. */
    public void onListChanged() {
    }

    /** The visible (front) part of a closed row was tapped. */
    public void onClickFrontView(int position) {
    }

    /** A row whose back part is uncovered was tapped. */
    public void onClickBackView(int position) {
    }

    /** The swipe mode of one row; SWIPE_MODE_DEFAULT keeps the list's own mode. */
    public int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }
}
