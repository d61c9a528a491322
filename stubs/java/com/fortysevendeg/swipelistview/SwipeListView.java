/*
 * Stand-in for SwipeListView of the open-source SwipeListView library (com.fortysevendeg.swipelistview,
 * not served by Maven Central): a small working replacement. Each row holds a back view (id "back")
 * under a front view (id "front"); a horizontal swipe slides the front away and uncovers the back
 * (with its buttons), a swipe back or closeOpenedItems() covers it again; a row without a back view does not swipe. Taps on a row go to the
 * listener's onClickFrontView / onClickBackView; the listener decides per row whether it may swipe
 * (onChangeSwipeMode) and hears of data changes (onListChanged).
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * Swipe list whose rows snap open or closed on release through applyRowStates, with none of the
 * library's animation, and whose listener hears only of clicks, swipe modes and data changes,
 * never of openings, closings or moves.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;

    private BaseSwipeListViewListener swipeListViewListener;
    private final Set<Integer> openedPositions = new HashSet<Integer>();
    private final int touchSlop;
    private final int frontId;
    private final int backId;
    private ListAdapter observedAdapter;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (swipeListViewListener != null) {
                swipeListViewListener.onListChanged();
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The ids are found by the names front and back in the app's package, and attrs are not
        // read for them; the library takes them from its swipeFrontView and swipeBackView layout
        // attributes.
        frontId = context.getResources().getIdentifier("front", "id", context.getPackageName());
        backId = context.getResources().getIdentifier("back", "id", context.getPackageName());
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListViewListener == null) {
                    return;
                }
                if (openedPositions.contains(position)) {
                    swipeListViewListener.onClickBackView(position);
                } else {
                    swipeListViewListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.swipeListViewListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        openedPositions.clear();
        super.setAdapter(adapter);
    }

    /** Covers the back view of every opened row. */
    public void closeOpenedItems() {
        openedPositions.clear();
        applyRowStates();
    }

    private boolean canSwipe(int position) {
        View row = rowAt(position);
        if (position == INVALID_POSITION || row == null || row.findViewById(backId) == null) {
            return false; // a row without a back view is front-only
        }
        int mode = swipeListViewListener != null ? swipeListViewListener.onChangeSwipeMode(position) : SWIPE_MODE_DEFAULT;
        // Any mode but SWIPE_MODE_NONE allows both directions, and the stub defines no left-only
        // or right-only mode as the library does.
        return mode != SWIPE_MODE_NONE;
    }

    private View rowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        applyRowStates();
    }

    /** Shows each visible row open or closed (rows are views recycled by the adapter). */
    private void applyRowStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            boolean open = openedPositions.contains(getFirstVisiblePosition() + i);
            View front = row.findViewById(frontId);
            View back = row.findViewById(backId);
            if (front != null) {
                // An open front always rests a full row width to the left, whichever way it was
                // swiped, unlike the library, which opens it in the swipe's direction.
                front.setTranslationX(open ? -row.getWidth() : 0);
            }
            if (back != null) {
                back.setVisibility(open ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (trackSwipe(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (trackSwipe(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Follows a horizontal swipe on a row; true while a swipe takes the events. */
    private boolean trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && canSwipe(downPosition)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    View back = rowAt(downPosition) != null ? rowAt(downPosition).findViewById(backId) : null;
                    if (back != null) {
                        back.setVisibility(VISIBLE);
                    }
                }
                if (swiping) {
                    View row = rowAt(downPosition);
                    View front = row != null ? row.findViewById(frontId) : null;
                    if (front != null) {
                        float start = openedPositions.contains(downPosition) ? -row.getWidth() : 0;
                        front.setTranslationX(start + dx);
                    }
                }
                return swiping;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!swiping) {
                    return false;
                }
                swiping = false;
                View row = rowAt(downPosition);
                float dx = event.getX() - downX;
                boolean wasOpen = openedPositions.contains(downPosition);
                boolean farEnough = row != null && Math.abs(dx) > row.getWidth() / 4f;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && farEnough != wasOpen) {
                    openedPositions.add(downPosition);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && farEnough) {
                    openedPositions.remove(downPosition);
                }
                applyRowStates();
                return true;
            }
            default:
                return swiping;
        }
    }
}
