/*
 * Adapts a MotionEvent to TouchPoints; a coordinate read that throws for any reason yields 1f
 * instead, while pointer count and IDs pass straight through.
 */
package com.solvalio.viewer.tile;

import android.view.MotionEvent;

public class MotionPointers extends TouchPoints {

	protected MotionPointers(MotionEvent me) {
		super(me);
	}

	@Override
	public float getY(int index) {
		try {
			return event.getY(index);
		} catch (Exception e) {
			return 1f;
		}
	}
	
	@Override
	public int getPointerCount() {
		return event.getPointerCount();
	}
	
	@Override
	public float getX(int index) {
		try {
			return event.getX(index);
		} catch (Exception e) {
			return 1f;
		}
	}

	@Override
	public int getPointerId(int index) {
		return event.getPointerId(index);
	}

}
