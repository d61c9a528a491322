/*
 * Reduces a polyline by the Ramer–Douglas–Peucker method. It keeps the two end points and finds
 * the interior point farthest from the chord between them. If that point lies beyond the
 * tolerance, it splits there and simplifies both halves recursively; otherwise every interior
 * point is dropped.
 */
package com.solvalio.android.pdf.annotations.geometry;

import android.graphics.PointF;

/**
 * Utility class that can simplify a series of points.
 * 
 * 
 */
public class PolylineSimplifier {
	
	
	/**
	 * computes the distance of a point to a straight line
	 */
	private static double perpendicularDistance(PointF point, PointF start, PointF end) {
		double distance = 0;
		// For a vertical chord the distance is just the horizontal offset.
		if (start.x == end.x)
			distance = Math.abs(point.x - start.x);
		else {
			double slope = (end.y - start.y) / (end.x - start.x);
			double intercept = start.y - (slope * start.x);
			// Uses the distance from a point to a line in slope-intercept form. Example: chord
			// (0,0)-(4,0) and point (2,3) give slope 0, intercept 0 and distance 3.
			distance = Math.abs(slope * point.x - point.y + intercept) / Math.sqrt(Math.pow(slope, 2) + 1);
		}
		return distance;
	}
	
	public static PointF[] simplify(PointF pts[], double tolerance) {
		PointF start = pts[0];
		PointF end = pts[pts.length-1];
		
		// Arrays of two points or fewer are returned unchanged.
		if (pts.length < 3)
			return pts;
		double dmax = 0;
		int index = -1;
		for (int i = 1; i < pts.length - 1; i++) {
			double d = perpendicularDistance(pts[i], start, end);
			if (d > dmax) {
				index = i;
				dmax = d;
			}
		}
		if (dmax > tolerance) {
			PointF[] rec1 = new PointF[index+1];
			System.arraycopy(pts, 0, rec1, 0, rec1.length);
			PointF[] rec2 = new PointF[pts.length - index];
			System.arraycopy(pts, index, rec2, 0, rec2.length);
			PointF[] res1 = simplify(rec1, tolerance);
			PointF[] res2 = simplify(rec2, tolerance);
			PointF[] res = new PointF[res1.length+res2.length-1];
			
			// The split point ends res1 and starts res2, so the last element of res1 is left out
			// to avoid a duplicate.
			System.arraycopy(res1, 0, res, 0, res1.length-1);
			System.arraycopy(res2, 0, res, res1.length-1, res2.length);
			return res;
		}
		else return new PointF[]{start,end};

	}
}
