/*
 * Holds a mutable pair of doubles that add, subtract and scale change in place. It can be built
 * from two numbers, from another tuple (a FloatTuple2 is widened to double) or from an array,
 * which gives only its first two elements. toString prints it as "(x, y)".
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/** A pair x,y of doubles, the base of DoublePoint and DoubleVector. */
public class DoubleTuple2 implements Serializable {
	public double x;
	public double y;

	public DoubleTuple2() {
	}

	public DoubleTuple2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public DoubleTuple2(double[] t) {
		this(t[0], t[1]);
	}

	public DoubleTuple2(DoubleTuple2 t) {
		this(t.x, t.y);
	}

	public DoubleTuple2(FloatTuple2 t) {
		this(t.x, t.y);
	}

	public final void add(DoubleTuple2 t) {
		x += t.x;
		y += t.y;
	}

	public final void subtract(DoubleTuple2 t) {
		x -= t.x;
		y -= t.y;
	}

	public final void scale(double s) {
		x *= s;
		y *= s;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	static final long serialVersionUID = 1L;
}
