package com.solvalio.viewer.tile;

import android.view.MotionEvent;

/** The pointers of a touch event (several fingers), read by index. */
public abstract class TouchPoints {
	protected MotionEvent event;

	protected TouchPoints(MotionEvent event) {
		this.event = event;
	}

	public static TouchPoints fromEvent(MotionEvent event) {
		return new MotionPointers(event);
	}

	public abstract float getX(int index);

	public abstract float getY(int index);

	public abstract int getPointerCount();

	public abstract int getPointerId(int index);
}
