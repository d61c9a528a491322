/*
 * Holds one Android MotionEvent, given through setEvent, and forwards questions about its action
 * type, current position and pressure, and historical samples to it. Every accessor reads the held
 * event, so setEvent must be called before any of them.
 */
package com.zensatro.msat.common.motion;

import android.view.MotionEvent;

/**
 * 
 * This classes holds a motion event and makes additional methods available (like getting the historical points)
 *
 */
public final class MotionEventWrapper {
	protected MotionEvent event;

	public MotionEventWrapper() {

	}

	/*
	 * Methods related to motion event
	 */
	final public void setEvent(MotionEvent event) {
		this.event = event;
	}

	final public boolean isPointerUp() {
		// Masking with ACTION_MASK strips the pointer index bits that getAction packs in, so a
		// secondary finger lifting is recognised whatever its index.
		return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
	}

	final public boolean isPointerDown() {
		return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
	}

	/**
	 * Valid indices run from 0 to getHistorySize() - 1, and Android orders them from oldest to
	 * newest.
	 */
	final public float getHistoricalX(int i) {
		return event.getHistoricalX(i);
	}

	final public float getHistoricalY(int i) {
		return event.getHistoricalY(i);
	}

	final public float getHistoricalPressure(int i) {
		return event.getHistoricalPressure(i);
	}

	final public float getX() {
		return event.getX();
	}

	final public float getY() {
		return event.getY();
	}

	final public float getPressure() {
		return event.getPressure();
	}

	final public int getHistorySize() {
		return event.getHistorySize();
	}

}
