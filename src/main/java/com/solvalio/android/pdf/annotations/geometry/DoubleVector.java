/*
 * The double-precision counterpart of FloatVector, with dot product, length, normalization and
 * angle on the inherited x,y fields. CurveFitter uses it for the least-squares sums and the
 * squared error distances.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * A 2 element vector using double-precision floating point that is accessed as
 * x,y.
 * 
 */

public class DoubleVector extends DoubleTuple2 implements Serializable {

	public DoubleVector() {
	}

	
	public DoubleVector(double x, double y) {
		super(x, y);
	}

	
	public DoubleVector(FloatVector v1) {
		super(v1);
	}


	public DoubleVector(DoubleVector v1) {
		super(v1);
	}


	public DoubleVector(FloatTuple2 t1) {
		super(t1);
	}


	public DoubleVector(DoubleTuple2 t1) {
		super(t1);
	}


	public DoubleVector(double p[]) {
		super(p);
	}


	/**
	 * Sets this vector to v1 scaled to unit length and leaves v1 unchanged; v1 must be non-zero.
	 */
	public final void setNormalizedFrom(DoubleVector v1) {
		double norm = 1.0 / Math.sqrt(v1.x * v1.x + v1.y * v1.y);
		x = v1.x * norm;
		y = v1.y * norm;
	}


	public final double angle(DoubleVector v1) {

		// The cosine is clamped to [-1, 1] because rounding can push it just outside, where acos
		// gives NaN. Example: (1,0) and (0,1) give dot 0 and an angle of π/2.
		double vDot = dot(v1) / (length() * v1.length());

		if (vDot < -1.0)
			vDot = -1.0;
		if (vDot > 1.0)
			vDot = 1.0;

		return Math.acos(vDot);
	}


	public final double dot(DoubleVector v1) {
		return x * v1.x + y * v1.y;
	}


	/**
	 * Has no square root; findMaxError compares these squared values.
	 */
	public final double lengthSquared() {

		return (x * x + y * y);
	}


	public final double length() {

		return Math.sqrt(x * x + y * y);
	}


	public final void normalize() {

		// Scales the vector in place to length 1; the vector must be non-zero.
		double norm = 1.0 / Math.sqrt(x * x + y * y);
		x *= norm;
		y *= norm;
	}

	
	static final long serialVersionUID = 8572646365302599857L;
}
