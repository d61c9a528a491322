/*
 * Approximates a sequence of points with a chain of cubic Bezier curves. fitCurve works out unit
 * tangents at both ends and calls fitCubic. fitCubic gives each point a parameter by chord length,
 * solves for the two inner control points by least squares in estimateControlPoints, and measures
 * the worst point with findMaxError. A fit within the error is added to the result list. Otherwise
 * it refines the parameters with Newton steps (reparameterize, refineParameter) a few times, and
 * failing that it splits at the worst point and recurses on both halves. Curves are added in point
 * order, and each one ends where the next starts.
 */
package com.solvalio.android.pdf.annotations.geometry;

import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

/**
 * Curve fitting algorithm that approximates a series of points with a
 * sequence of cubic Bezier curves.
 */
public class CurveFitter {

	/**
	 * An entity holding a bezier curve
	 * 
	 */
	public static interface Curve {

		public PointF getStart();

		public PointF[] getPoints();

		public PointF getEnd();
	}

	/**
	 * An representation of a Bezier Cubic Curve
	 * 
	 * 
	 */
	public static class CubicCurve implements Curve {
		public PointF start;
		public PointF end;
		public PointF control1, control2;

		/**
		 * Copies all four points, so later changes to the caller's points do not affect the curve.
		 */
		public CubicCurve(PointF start, PointF control1, PointF control2, PointF end) {
			this.start = new PointF(start.x, start.y);
			this.end = new PointF(end.x, end.y);
			this.control1 = new PointF(control1.x, control1.y);
			this.control2 = new PointF(control2.x, control2.y);
		}

		@Override
		public PointF getStart() {
			return start;
		}

		@Override
		public PointF[] getPoints() {
			return new PointF[] { start, control1, control2, end };
		}

		@Override
		public PointF getEnd() {
			return end;
		}
	}

	/**
	 * A line curve (just a line)
	 * 
	 * 
	 */
	public static class LineCurve implements Curve {
		PointF end;
		PointF start;

		/**
		 * Unlike CubicCurve, keeps the given point objects rather than copies.
		 */
		public LineCurve(PointF start, PointF end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public PointF getStart() {
			return start;
		}

		@Override
		public PointF[] getPoints() {
			return new PointF[] { start, end };
		}

		@Override
		public PointF getEnd() {
			return end;
		}
	}

	/**
	 * A PointF that can be built from doubles and converted to a tuple
	 * 
	 * 
	 */
	public static class VectorPoint extends PointF {
		private static final long serialVersionUID = -1482403817370130793L;

		public VectorPoint(double x, double y) {
			super((float) x, (float) y);
		}

		public VectorPoint(PointF pointF) {
			super(pointF.x, pointF.y);
		}

		public VectorPoint(FloatTuple2 t) {
			super(t.x, t.y);
		}

		/**
		 * Wraps a PointF's coordinates in a DoublePointImpl so that the tuple-based vector classes
		 * can take them.
		 */
		public static FloatTuple2 toTuple(PointF p) {
			return new DoublePointImpl(p.x, p.y);
		}

		public FloatTuple2 toTuple() {
			return toTuple(this);
		}

		public VectorPoint scale(double f) {
			return new VectorPoint(x * f, y * f);
		}

		/**
		 * Returns this times f plus p as a new point and leaves this point unchanged; fitCubic
		 * uses it to step a distance out along a tangent from an end point.
		 */
		public VectorPoint scaleAdd(double f, PointF p) {
			return new VectorPoint(x * f + p.x, y * f + p.y);
		}

		public VectorPoint substract(PointF p) {
			return new VectorPoint(x - p.x, y - p.y);
		}
	}

	/**
	 * Used only as the row count of A in estimateControlPoints, so a single fit can take at most
	 * this many points.
	 */
	private static final int MAX_POINTS = 10000;

	/**
	 * Multiplied by the chord length in estimateControlPoints to give the smallest alpha that is
	 * accepted.
	 */
	private static final double TOLERANCE = 0.000001;

	/**
	 * These are the four cubic Bernstein basis polynomials, and they sum to 1. Example at u = 0.5:
	 * 0.125, 0.375, 0.375 and 0.125.
	 */
	static double bernstein0(double u) {
		double temp = 1.0 - u;
		return (temp * temp * temp);
	}

	static double bernstein1(double u) {
		double temp = 1.0 - u;
		return (3 * u * (temp * temp));
	}

	static double bernstein2(double u) {
		double temp = 1.0 - u;
		return (3 * u * u * temp);
	}

	static double bernstein3(double u) {
		return (u * u * u);
	}

	/**
	 * Computes the distance between two points
	 * 
	 * @param a
	 *            a Point
	 * @param b
	 *            a Point
	 * @return the distance between a and b
	 */
	static double distance(PointF a, PointF b) {
		return Math.sqrt(Math.pow(a.x - b.x, 2.0) + Math.pow(a.y - b.y, 2.0));
	}

	/**
	 * Unit vector from d[end] toward d[end - 1], so it points back into the data.
	 */
	static FloatVector endTangent(PointF[] d, int end) {
		FloatVector tHat2 = new FloatVector(VectorPoint.toTuple(d[end - 1]));
		tHat2.subtract(VectorPoint.toTuple(d[end]));
		tHat2.normalize();
		return tHat2;
	}

	/**
	 * Auxiliary function, that determines the point of max error
	 * and returns its squared distance to the curve
	 */
	static double findMaxError(PointF[] points, int start, int end, PointF[] curve, double u[], SplitIndex split) {
		// Returns a squared distance. The curve is evaluated at each interior point's parameter
		// u[i - start]; the two end points are skipped because the curve passes through them.
		int splitPoint;
		double maxDist;
		double dist;
		PointF p;

		// dist is never negative, so the first interior point always replaces this default; the
		// default survives only when there are no interior points.
		splitPoint = (end - start + 1) / 2;
		maxDist = 0.0;
		for (int i = start + 1; i < end; i++) {
			p = evaluateBezier(3, curve, u[i - start]);
			dist = new DoubleVector(p.x - points[i].x, p.y - points[i].y).lengthSquared();

			// Using >= makes the last of several equally distant points the split point.
			if (dist >= maxDist) {
				maxDist = dist;
				splitPoint = i;
			}
		}
		split.setIndex(splitPoint);
		return maxDist;
	}

	/**
	 * Improves the parameter u of a point on the curve with one
	 * Newton-Raphson step
	 */
	static double refineParameter(PointF[] bezCurve, PointF point, double u) {
		// Takes one Newton step on f(u) = (Q(u) - P)·Q'(u), whose root is the parameter of the
		// curve point nearest P. Its derivative is f'(u) = Q'·Q' + (Q - P)·Q''.
		PointF[] bezierQuadratic = new PointF[3];
		PointF[] bezierQuadraticPrime = new PointF[2];
		PointF curvePoint;
		PointF tangent1;
		// Second derivative point
		PointF tangent2;
		double numerator, denominator;

		// Compute Bezier
		curvePoint = evaluateBezier(3, bezCurve, u);

		// Generate control vertices for Q' and Q''
		for (int i = 0; i <= 2; i++) {
			double nx = (bezCurve[i + 1].x - bezCurve[i].x) * 3.0;
			double ny = (bezCurve[i + 1].y - bezCurve[i].y) * 3.0;
			bezierQuadratic[i] = new PointF((float) nx, (float) ny);
		}
		for (int i = 0; i <= 1; i++) {
			double nx = (bezierQuadratic[i + 1].x - bezierQuadratic[i].x) * 2.0;
			double ny = (bezierQuadratic[i + 1].y - bezierQuadratic[i].y) * 2.0;
			bezierQuadraticPrime[i] = new PointF((float) nx, (float) ny);
		}

		// Compute the first and second derivative points
		tangent1 = evaluateBezier(2, bezierQuadratic, u);
		tangent2 = evaluateBezier(1, bezierQuadraticPrime, u);

		// Compute f(u) / f'(u)
		numerator = (curvePoint.x - point.x) * (tangent1.x) + (curvePoint.y - point.y)
				* (tangent1.y);
		denominator = (tangent1.x) * (tangent1.x) + (tangent1.y) * (tangent1.y)
				+ (curvePoint.x - point.x) * (tangent2.x) + (curvePoint.y - point.y)
				* (tangent2.y);

		// A zero derivative leaves u unchanged instead of dividing by zero.
		if (denominator == 0.0)
			return u;
		else
			return u - (numerator / denominator);
	}

	static PointF evaluateBezier(int degree, PointF[] points, double u) {
		// de Casteljau evaluation interpolates neighbouring points again and again until one point
		// remains. It works on copies, so points is not modified. Example: degree 1 with (0,0) and
		// (10,0) at u 0.3 gives (3,0).
		PointF[] vTemp = new PointF[degree + 1];
		for (int i = 0; i <= degree; i++) {
			vTemp[i] = new PointF(points[i].x, points[i].y);
		}

		// Triangle computations
		for (int i = 1; i <= degree; i++) {
			for (int j = 0; j <= degree - i; j++) {
				double ux = vTemp[j].x * (1.0 - u) + u * vTemp[j + 1].x;
				double uy = vTemp[j].y * (1.0 - u) + u * vTemp[j + 1].y;
				vTemp[j].set((float) ux, (float) uy);
			}
		}
		return vTemp[0];
	}

	/**
	 * Computes a set of control points that approximate a series of 2D points
	 * 
	 * @param d
	 *            an array of Points representing the location of the points to
	 *            be estimated
	 * @param first
	 *            the index that represents the starting point in the curve -
	 *            assumes that this exists
	 * @param last
	 *            an index that represents the end in the series of curves - also
	 *            assumes exists
	 * @param uPrime
	 *            the data for the points that we're estimating against
	 * @param tHat1
	 *            the tangent at the start point
	 * @param tHat2
	 *            the tangent at the end point
	 * @return 4 points that control the curve
	 */
	static VectorPoint[] estimateControlPoints(PointF d[], int first, int last, double uPrime[],
			FloatVector tHat1, FloatVector tHat2) {
		// For each point, A holds the start and end tangents weighted by Bernstein 1 and 2; it is
		// sized by MAX_POINTS rather than by nPts.
		DoubleVector A[][] = new DoubleVector[MAX_POINTS][2];
		double C[][] = new double[2][2];
		double X[] = new double[2];

		int nPts;

		double alpha1, alpha2;

		VectorPoint[] bezCurve;

		nPts = last - first + 1;
		bezCurve = new VectorPoint[4];

		// Create the C and X matrices
		for (int i = 0; i < nPts; i++) {
			DoubleVector a1 = new DoubleVector(tHat1);
			DoubleVector a2 = new DoubleVector(tHat2);
			a1.scale(bernstein1(uPrime[i]));
			a2.scale(bernstein2(uPrime[i]));
			A[i][0] = a1;
			A[i][1] = a2;
		}

		C[0][0] = 0.0;
		C[0][1] = 0.0;
		C[1][0] = 0.0;
		C[1][1] = 0.0;

		X[0] = 0.0;
		X[1] = 0.0;

		// Builds the normal equations C·alpha = X of the least-squares problem for the two tangent
		// lengths; C is symmetric, so C[1][0] mirrors C[0][1].
		for (int i = 0; i < nPts; i++) {
			C[0][0] += A[i][0].dot(A[i][0]);
			C[0][1] += A[i][0].dot(A[i][1]);
			C[1][0] = C[0][1];
			C[1][1] += A[i][1].dot(A[i][1]);

			// b1 to b7 combine d[first] and d[last] with the four Bernstein weights; adding the
			// result to the data point gives the term that the tangents must account for.
			DoubleTuple2 b1 = new DoubleVector(VectorPoint.toTuple(d[last]));
			b1.scale(-bernstein2(uPrime[i]));
			DoubleTuple2 b2 = new DoubleVector(VectorPoint.toTuple(d[last]));
			b2.scale(bernstein3(uPrime[i]));
			DoubleTuple2 b3 = new DoubleVector(b1);
			b3.subtract(b2);
			DoubleTuple2 b4 = new DoubleVector(VectorPoint.toTuple(d[first]));
			b4.scale(bernstein1(uPrime[i]));
			DoubleTuple2 b5 = new DoubleVector(b4);
			b5.subtract(b3);
			DoubleTuple2 b6 = new DoubleVector(VectorPoint.toTuple(d[first]));
			b6.scale(-bernstein0(uPrime[i]));
			DoubleTuple2 b7 = new DoubleVector(b6);
			b7.subtract(b5);

			DoubleVector tmp = new DoubleVector(VectorPoint.toTuple(d[first + i]));
			tmp.add(b7);

			X[0] += A[i][0].dot(tmp);
			X[1] += A[i][1].dot(tmp);
		}

		// Compute the determinants of C and X
		double diagX1 = C[0][0] * C[1][1] - C[1][0] * C[0][1];
		double matrixX1 = C[0][0] * X[1] - C[1][0] * X[0];
		double matrixX2 = X[0] * C[1][1] - X[1] * C[0][1];

		// Finally, derive alpha values
		alpha1 = (diagX1 == 0.0) ? 0.0 : matrixX2 / diagX1;
		alpha2 = (diagX1 == 0.0) ? 0.0 : matrixX1 / diagX1;

		// If an alpha is too small, place the inner control points a third of the chord length out
		double segLength = distance(d[first], d[last]);
		// Example: a chord of 100 gives an epsilon of 0.0001, so any alpha below that, including a
		// negative one, triggers the fallback.
		double epsilon = TOLERANCE * segLength;

		if (alpha1 < epsilon || alpha2 < epsilon) {
			// fall back on standard (probably inaccurate) formula, and subdivide further if
			// needed.
			double dist = segLength / 3.0;
			bezCurve[0] = new VectorPoint(d[first]);
			bezCurve[3] = new VectorPoint(d[last]);
			FloatVector tHat1HatScaled = new FloatVector(tHat1);
			tHat1HatScaled.addScaled((float) dist, bezCurve[0].toTuple());
			bezCurve[1] = new VectorPoint(tHat1HatScaled);
			FloatVector tHat2HatScaled = new FloatVector(tHat2);
			tHat2HatScaled.addScaled((float) dist, bezCurve[3].toTuple());
			bezCurve[2] = new VectorPoint(tHat2HatScaled);
			return bezCurve;
		}

		// First and last control points of the Bezier curve are
		// positioned exactly at the first and last data points
		// Control points 1 and 2 are positioned an alpha distance out
		// on the tangent vectors, left and right, respectively
		bezCurve[0] = new VectorPoint(d[first]);
		bezCurve[3] = new VectorPoint(d[last]);
		FloatVector tHat1scaled = new FloatVector(tHat1);
		tHat1scaled.addScaled((float) alpha1, bezCurve[0].toTuple());
		bezCurve[1] = new VectorPoint(tHat1scaled);
		FloatVector tHat2scaled = new FloatVector(tHat2);
		tHat2scaled.addScaled((float) alpha2, bezCurve[3].toTuple());
		bezCurve[2] = new VectorPoint(tHat2scaled);
		return (bezCurve);
	}

	public static List fitCurve(double[][] points, double maxError) {
		// Converts [x, y] rows to PointF and fits them with the PointF overload.
		PointF[] pointF = new PointF[points.length];
		for (int i = 0; i < points.length; i++) {
			pointF[i] = new PointF((float) points[i][0], (float) points[i][1]);
		}
		return fitCurve(pointF, maxError);
	}

	/**
	 * The algorithm; takes points and returns a list of CubicCurves
	 * 
	 * @param d
	 *            The points in the series
	 * @param error
	 *            The error tollerance
	 * @return a list of CubicCurves
	 */
	public static List fitCurve(PointF d[], double error) {
		// At least two points are needed, because the tangents read d[1] and d[len - 2]. Returns
		// CubicCurve objects in point order.
		int len = d.length;
		FloatVector tHat1 = startTangent(d, 0);
		FloatVector tHat2 = endTangent(d, len - 1);
		List<CubicCurve> curves = new LinkedList<CubicCurve>();
		fitCubic(d, 0, len - 1, tHat1, tHat2, error, curves);
		return curves;
	}

	/**
	 * Fits cubic curves to the points between first and last, splitting
	 * recursively where the error is too large
	 * 
	 * @param d
	 *            The points in the series
	 * @param first
	 *            The first point in the series
	 * @param last
	 *            The last point in the series
	 * @param tHat1
	 *            The tangent at the first point in the series
	 * @param tHat2
	 *            The tangent at the last point in the series
	 * @param error
	 *            The error tolerance
	 * @param result
	 *            An empty list to store the result
	 */
	private static void fitCubic(PointF d[], int first, int last, FloatVector tHat1,
			FloatVector tHat2, double error, List result) {
		VectorPoint bezCurve[]; // Control points of fitted Bezier curve
		double u[]; // Parameter values for point
		double uPrime[]; // Improved parameter values
		double maxError; // Maximum fitting error
		SplitIndex splitPoint = new SplitIndex(); // Point to split point set at
		int nPts; // Number of points in subset
		double iterationError; // Error below which you try iterating
		int maxIterations = 4; // Max times to try iterating
		FloatVector tHatCenter; // Unit tangent vector at splitPoint

		// maxError from findMaxError is a squared value and is compared directly against both
		// error and this iterationError.
		iterationError = error * error;
		nPts = last - first + 1;

		// Use heuristic if region only has two points in it
		if (nPts == 2) {
			// With no interior points there is nothing to fit, so both inner control points go a
			// third of the chord out along the tangents. Example: a chord of 9 places them 3 out.
			double dist = distance(d[first], d[last]) / 3.0;
			bezCurve = new VectorPoint[4];
			bezCurve[0] = new VectorPoint(d[first]);
			bezCurve[3] = new VectorPoint(d[last]);
			bezCurve[1] = new VectorPoint(tHat1).scaleAdd(dist, bezCurve[0]);
			bezCurve[2] = new VectorPoint(tHat2).scaleAdd(dist, bezCurve[3]);

			result.add(new CubicCurve(bezCurve[0], bezCurve[1], bezCurve[2], bezCurve[3]));
			return;
		}

		// Parameterize points, and attempt to fit curve
		u = chordLengthParameterize(d, first, last);
		bezCurve = estimateControlPoints(d, first, last, u, tHat1, tHat2);

		// Find max deviation of points to fitted curve
		maxError = findMaxError(d, first, last, bezCurve, u, splitPoint);
		if (maxError < error) {
			result.add(new CubicCurve(bezCurve[0], bezCurve[1], bezCurve[2], bezCurve[3]));
			return;
		}

		// If error not too large, try some reparameterization and iteration
		if (maxError < iterationError) {
			for (int i = 0; i < maxIterations; i++) {
				uPrime = reparameterize(d, first, last, u, bezCurve);
				bezCurve = estimateControlPoints(d, first, last, uPrime, tHat1, tHat2);
				maxError = findMaxError(d, first, last, bezCurve, uPrime, splitPoint);
				if (maxError < error) {
					result.add(new CubicCurve(bezCurve[0], bezCurve[1], bezCurve[2], bezCurve[3]));
					return;
				}
				// The improved parameters become the starting point of the next Newton pass.
				u = uPrime;
			}
		}

		// Fitting failed -- split at max error point and fit recursively
		tHatCenter = centerTangent(d, splitPoint.getIndex());
		fitCubic(d, first, splitPoint.getIndex(), tHat1, tHatCenter, error, result);
		// Negated in place after the first call: the tangent points back toward earlier points as
		// the end tangent of the first half, and forward as the start tangent of the second half.
		// Both halves include the split point, so adjacent curves meet there.
		tHatCenter.negate();
		fitCubic(d, splitPoint.getIndex(), last, tHatCenter, tHat2, error, result);
	}

	/**
	 * Assign parameter values to digitized points
	 * using relative distances between points.
	 * 
	 * @param d
	 *            the points that are being estimated
	 * @param first
	 *            the first point in the set to estimate
	 * @param last
	 *            the last point in the set to estimate
	 * @return a list of doubles, one for each point in the line being estimated 
	 */
	static double[] chordLengthParameterize(PointF d[], int first, int last) {
		double[] u;
		int nPts;

		// Example: (0,0), (3,4) and (3,10) give running lengths 0, 5 and 11, which become
		// parameters 0, 0.4545 and 1 after dividing by 11.
		nPts = last - first + 1;
		u = new double[nPts];

		u[0] = 0.0;

		for (int i = first + 1; i <= last; i++) {
			u[i - first] = u[i - first - 1] + distance(d[i - 1], d[i]);
		}

		// The total, u[last - first], is itself divided only on the final pass, so every earlier
		// entry is divided by the full length.
		for (int i = first + 1; i <= last; i++) {
			u[i - first] = u[i - first] / u[last - first];
		}

		return u;
	}

	/**
	 * Use Newton-Raphson iteration to find better root.
	 */
	static double[] reparameterize(PointF d[], int first, int last, double u[], PointF bezCurve[]) {
		double[] uPrime; // Improved u vector

		uPrime = new double[last - first + 1];

		// u and uPrime are indexed relative to first, while d uses absolute indices.
		for (int i = first; i <= last; i++) {
			uPrime[i - first] = refineParameter(bezCurve, d[i], u[i - first]);
		}
		return (uPrime);
	}

	/**
	 * Computes the unit tangent at a point from its neighbours
	 * 
	 * @param d
	 *            the points being estimated
	 * @param center
	 *            the index of the center point
	 * @return the normalized tangent vector
	 */
	static FloatVector centerTangent(PointF d[], int center) {
		// Averages d[center - 1] - d[center] and d[center] - d[center + 1], both of which point
		// toward earlier points, then normalizes; the caller negates the result to get the forward
		// direction.
		FloatVector V1 = new FloatVector(VectorPoint.toTuple(d[center - 1]));
		V1.subtract(new VectorPoint(d[center]).toTuple());
		FloatVector V2 = new FloatVector(VectorPoint.toTuple(d[center]));
		V2.subtract(VectorPoint.toTuple(d[center + 1]));
		FloatVector tHatCenter = new FloatVector(((V1.x + V2.x) / 2.0F), ((V1.y + V2.y) / 2.0F));
		tHatCenter.normalize();
		return tHatCenter;
	}

	static FloatVector startTangent(PointF d[], int start) {
		// Unit vector from d[start] to d[start + 1], pointing forward into the data.
		FloatVector tHat1 = new FloatVector(VectorPoint.toTuple(d[start + 1]));
		tHat1.subtract(VectorPoint.toTuple(d[start]));
		tHat1.normalize();
		return tHat1;
	}
}
