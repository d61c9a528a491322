/*
 * A double-precision 2D point that adds four distance measures to the x,y fields it inherits. For
 * points (0,0) and (3,4), the Chebyshev distance is 4, Manhattan 7, Euclidean 5 and squared 25.
 */
package com.solvalio.android.pdf.annotations.geometry;

import java.io.Serializable;

/**
 * A 2 element point using double-precision floating point that is accessed as x,y.
 *  
 */

public class DoublePoint extends DoubleTuple2 implements Serializable {

	public DoublePoint() {
	}

	
	public DoublePoint(double x, double y) {

		super(x, y);
	}

	
	public DoublePoint(DoublePoint p1) {
		
		super(p1);
	}

	
	public DoublePoint(FloatTuple2 t1)
	{
		super(t1);
	}
	

	public DoublePoint(DoubleTuple2 t1) {
		
		super(t1);
	}
	

	public DoublePoint(DoublePointImpl t1) {
		
		super(t1);
	}
	

	public DoublePoint(double p[]) {
		
		super(p);
	}


	/**
	 * This is the larger of the two per-axis differences.
	 */
	public final double chebyshevDistance(DoublePoint p1) {

		return Math.max(Math.abs(x - p1.x), Math.abs(y - p1.y));
	}
	

	public final double manhattanDistance(DoublePoint p1) {

		return Math.abs(x - p1.x) + Math.abs(y - p1.y);
	}
	

	public final double distance(DoublePoint p1) {

		double dx = x - p1.x;
		double dy = y - p1.y;

		return Math.sqrt(dx * dx + dy * dy);
	}


	/**
	 * Skips the square root, so it suits comparisons where only the order of distances matters.
	 */
	public final double squaredDistance(DoublePoint p1) {

		double dx = x - p1.x;
		double dy = y - p1.y;

		return dx * dx + dy * dy;
	}
	

	static final long serialVersionUID = 1133748791492571954L;
}
