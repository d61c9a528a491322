/*
 * A single-precision 2D vector with dot product, length, normalization and angle, which
 * CurveFitter uses for its unit tangents. Arithmetic stays in float except for the square roots
 * and the angle, which go through double.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * A 2 element vector using single-precision floating point that is accessed as
 * x,y.
 * 
 */

public class FloatVector extends FloatTuple2 implements Serializable {

	public FloatVector() {
	}

	
	public FloatVector(float x, float y) {
		super(x, y);
	}


	public FloatVector(FloatVector v1) {
		super(v1);
	}


	public FloatVector(DoubleVector v1) {
		super(v1);
	}


	public FloatVector(FloatTuple2 t1) {
		super(t1);
	}


	public FloatVector(DoubleTuple2 t1) {
		super(t1);
	}


	public FloatVector(float p[]) {
		super(p);
	}


	public final float dot(FloatVector v1) {
		return x * v1.x + y * v1.y;
	}

	
	/**
	 * Sets this vector to v1 scaled to unit length and leaves v1 unchanged; v1 must be non-zero.
	 */
	public final void setNormalizedFrom(FloatVector v1) {
		float norm = (float)(1.0 / Math.sqrt(v1.x * v1.x + v1.y * v1.y));
		x = v1.x * norm;
		y = v1.y * norm;
	}


	public final float angle(FloatVector v1) {

		// Rounding can push the cosine just past ±1, where acos returns NaN, so it is clamped
		// first. Example: (1,0) and (0,1) give dot 0 and an angle of π/2.
		double vDot = dot(v1) / (length() * v1.length());

		if (vDot < -1.0)
			vDot = -1.0;
		if (vDot > 1.0)
			vDot = 1.0;

		return (float)(Math.acos(vDot));
	}


	public final float length() {

		return (float)Math.sqrt(x * x + y * y);
	}


	/**
	 * Scales the vector in place to length 1; the vector must be non-zero.
	 */
	public final void normalize() {

		float norm = (float)(1.0 / Math.sqrt(x * x + y * y));
		x *= norm;
		y *= norm;
	}


	public final float lengthSquared() {

		return (x * x + y * y);
	}


	static final long serialVersionUID = -2168194326883512320L;
}
