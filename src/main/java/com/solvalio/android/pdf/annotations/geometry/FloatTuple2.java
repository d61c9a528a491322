/*
 * Holds a mutable pair of floats that subtract, negate and addScaled change in place. It can be
 * built from two numbers, from another float tuple, from an array (only its first two elements) or
 * from a DoubleTuple2, whose values are narrowed to float.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/** A pair x,y of floats, the base of FloatVector. */
public class FloatTuple2 implements Serializable {
	public float x;
	public float y;

	public FloatTuple2() {
	}

	public FloatTuple2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public FloatTuple2(float[] t) {
		this(t[0], t[1]);
	}

	public FloatTuple2(FloatTuple2 t) {
		this(t.x, t.y);
	}

	public FloatTuple2(DoubleTuple2 t) {
		this((float) t.x, (float) t.y);
	}

	public final void subtract(FloatTuple2 t) {
		x -= t.x;
		y -= t.y;
	}

	public final void negate() {
		x = -x;
		y = -y;
	}

	/** this = s * this + t */
	public final void addScaled(float s, FloatTuple2 t) {
		x = s * x + t.x;
		y = s * y + t.y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	static final long serialVersionUID = 1L;
}
