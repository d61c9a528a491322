package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.solvalio.viewer.gesture.DocumentController;

/**
 * Scrolls its one child (the wrapper of the page views) both ways, by dragging and flinging, and
 * shows a live preview of a pinch zoom: while zooming its drawing is scaled around the fingers'
 * middle until the zoom is finished. A drag that starts on a page is taken from the page only
 * when the content can move that way and the gesture handler lets it (a drawing tool, a moved
 * annotation or a pinch keep it). Content narrower or lower than the view is centred.
 */
public class PageScrollView extends FrameLayout {
	private final DocumentController controller;
	private final OverScroller scroller;
	private final int touchSlop;
	private VelocityTracker velocity;
	private float downX, downY, lastX, lastY;
	private int contentWidth, contentHeight;
	private boolean shouldClamp = true;
	private boolean canScroll = true;
	private boolean zooming;
	private float zoomX, zoomY, zoomingScale = 1;

	public PageScrollView(Context context, DocumentController controller) {
		super(context);
		this.controller = controller;
		scroller = new OverScroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** The size of the content, which scrolling is held to (set as the pages are placed). */
	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
	}

	public void setShouldClamp(boolean clamp) {
		shouldClamp = clamp;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	private int maxScrollX() {
		return Math.max(0, contentWidth - getWidth());
	}

	private int maxScrollY() {
		return Math.max(0, contentHeight - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		if (shouldClamp) {
			x = Math.max(0, Math.min(x, maxScrollX()));
			y = Math.max(0, Math.min(y, maxScrollY()));
		}
		super.scrollTo(x, y);
	}

	/** Scrolls to a position computed for a new zoom, which the content may not have yet. */
	public void scrollToOnZoom(int x, int y) {
		scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		controller.getDocumentView().scrolled(this);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).invalidate();
	}

	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = Math.max(0, (right - left - child.getMeasuredWidth()) / 2);
			int y = Math.max(0, (bottom - top - child.getMeasuredHeight()) / 2);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
		scrollTo(getScrollX(), getScrollY());
	}

	public void stopScroll() {
		scroller.forceFinished(true);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	private boolean canMove(float dx, float dy) {
		return Math.abs(dx) > Math.abs(dy) ? maxScrollX() > 0 : maxScrollY() > 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handleOnTouchEvent(ev);
			downX = ev.getX();
			downY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!canScroll || controller.getInputHandler().dontIntercept(ev, this))
				return false;
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (Math.hypot(dx, dy) > touchSlop && canMove(dx, dy)) {
				lastX = ev.getX();
				lastY = ev.getY();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// a touch beside the pages goes on to the viewer's gesture handler, which scrolls through handleOnTouchEvent
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			return false;
		return handleOnTouchEvent(ev);
	}

	/** Scrolls by the drag of the event, and flings when the finger leaves. */
	public boolean handleOnTouchEvent(MotionEvent ev) {
		if (velocity == null)
			velocity = VelocityTracker.obtain();
		velocity.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopScroll();
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (canScroll && !zooming && ev.getPointerCount() == 1)
				scrollBy(Math.round(lastX - ev.getX()), Math.round(lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			velocity.computeCurrentVelocity(1000);
			if (canScroll && !zooming)
				scroller.fling(getScrollX(), getScrollY(), -Math.round(velocity.getXVelocity()), -Math.round(velocity.getYVelocity()), 0, maxScrollX(), 0,
						maxScrollY());
			postInvalidateOnAnimation();
			// fall through
		case MotionEvent.ACTION_CANCEL:
			velocity.recycle();
			velocity = null;
			break;
		}
		return true;
	}

	public boolean isZooming() {
		return zooming;
	}

	/** Starts the preview of a pinch zoom around x, y (pixels of this view). */
	public void startZooming(float x, float y) {
		stopScroll();
		zooming = true;
		zoomX = x;
		zoomY = y;
		zoomingScale = 1;
	}

	public void setZoomingScale(float scale) {
		zoomingScale = scale;
		invalidate();
	}

	public float getZoomingScale() {
		return zoomingScale;
	}

	public void stopZooming() {
		zooming = false;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!zooming) {
			super.dispatchDraw(canvas);
			return;
		}
		int save = canvas.save();
		canvas.scale(zoomingScale, zoomingScale, getScrollX() + zoomX, getScrollY() + zoomY);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(save);
	}
}
