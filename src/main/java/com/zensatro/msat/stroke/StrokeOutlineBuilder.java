/*
 * Builds a filled outline for a pen stroke piece by piece as points arrive. addPoint copies each
 * point, measures its step from the previous point and turns that step into a pressure clamped to
 * 1–10. Working one point behind, it places left and right edge points perpendicular to the path.
 * Each new point lets it close one more piece: a straight trapezoid first, then quadratic curve
 * pieces. Every piece goes into the combined path and, as a separate copy, into segments.
 * getPoints completes the outline at the last point, and clear or reset starts over.
 */
package com.zensatro.msat.stroke;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.pressure.PressureModel;
import com.zensatro.msat.stroke2.Stroker;

import java.util.ArrayList;
import java.util.List;

public final class StrokeOutlineBuilder implements Stroker {
	/**
	 * Full stroke width at pressure 1; it is also the step length that maps to pressure 1 in
	 * addPoint.
	 */
	private final float baseWidth = 20;

	/**
	 * Each edge sits strokeWidth * pressure from the centre, so pressure 1 gives a 20-wide outline
	 * and pressure 10 a 200-wide one.
	 */
	private final float strokeWidth = baseWidth / 2;

	private final Paint paint;

	private final Path path;

	private final ArrayList<Path> segments;

	/**
	 * Scratch path that every piece builder resets and refills; its contents are copied into path
	 * and segments, so the reuse does not disturb earlier pieces.
	 */
	private final Path segmentPath;

	/**
	 * Always equals points.size(); the branches in addPoint and getPoints depend on it.
	 */
	private int pointCount;

	private final ArrayList<VOPoint> points;

	/**
	 * The same object as the last element of points. Its edge points are set only when the next
	 * point or getPoints supplies a following direction.
	 */
	private VOPoint lastPoint;
	@Override
	public float getWidth() {
		return baseWidth;
	}
	@Override
	public void setWidth(final float width) {
	}
	@Override
	public int getColor() {
		return 0;
	}
	@Override
	public void setColor(final int color) {
	}
	@Override
	public void draw(final Canvas canvas) {
	}
	public StrokeOutlineBuilder() {

		this.points = new ArrayList<VOPoint>(128);
		this.paint = new Paint();
		this.paint.setStrokeWidth(baseWidth);
		this.paint.setAntiAlias(true);
		this.path = new Path();
		this.segments = new ArrayList<Path>(10);
		this.segmentPath = new Path();
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeMiter(0.1f);
	}
	@Override
	public final void clear() {
		// Both clear and reset zero pointCount along with points, so the next addPoint takes the
		// first-point case again. lastPoint keeps the old point until that call replaces it.
		this.points.clear();
		this.path.reset();
		this.segments.clear();
		this.pointCount = 0;
	}
	@Override
	public void addPoint(final VOPoint point) {
		// Working on a copy leaves the caller's point untouched while direction, pressure and
		// edges are written.
		final VOPoint npoint = new VOPoint(point);
		if (this.pointCount > 0) {
			// The first point has no predecessor, so its distance and direction stay as copied
			// from the input.
			VOPoint.computeDirection(npoint, this.lastPoint);
		}
		// A longer step gives a wider stroke. A step of 60 gives 60 / 20 = 3; a step of 5 gives
		// 0.25, raised to 1; a step of 300 gives 15, capped at 10.
		npoint.pressure = (float) npoint.distance / baseWidth;
		if (npoint.pressure < 1)
			npoint.pressure = 1;
		else if (npoint.pressure > 10)
			npoint.pressure = 10;
		// Second point: the first point has no direction of its own, so its edges are placed
		// perpendicular to the new point's direction. Nothing is drawn yet.
		if (this.pointCount == 1) {
			final VOPoint p = this.lastPoint;
			final float offset = (this.strokeWidth * p.pressure);
			final float dx = -offset * npoint.dirY;
			final float dy = offset * npoint.dirX;
			p.leftX = p.x + dx;
			p.leftY = p.y + dy;
			p.rightX = p.x - dx;
			p.rightY = p.y - dy;
		} else if (this.pointCount == 2) {
			// Third point: the middle point now has both directions, so its edges are set. The
			// first piece is added, running from the first point's edges to the midpoint of the
			// first two points' edges.
			final VOPoint p1 = this.points.get(0);
			this.computeEdgeOffsets(this.lastPoint, npoint);
			this.addTrapezoid(p1, this.lastPoint);
		} else if (this.pointCount > 2) {
			// Later points: each call closes a curve piece from the midpoint of the p1 and p2
			// edges to the midpoint of the p2 and lastPoint edges, continuing exactly where the
			// previous piece ended.
			final VOPoint p1 = this.points.get(this.pointCount - 3);
			final VOPoint p2 = this.points.get(this.pointCount - 2);
			this.computeEdgeOffsets(this.lastPoint, npoint);
			this.addCurveSegment(p1, p2, this.lastPoint);
		}
		this.points.add(npoint);
		this.lastPoint = npoint;
		this.pointCount++;
	}

	private void addCurveSegment(final VOPoint p1, final VOPoint p2,
			final VOPoint p3) {
		final float startLeftX = (p1.leftX + p2.leftX) * 0.5f;
		final float startLeftY = (p1.leftY + p2.leftY) * 0.5f;

		final float startRightX = (p1.rightX + p2.rightX) * 0.5f;
		final float startRightY = (p1.rightY + p2.rightY) * 0.5f;

		final float endLeftX = (p2.leftX + p3.leftX) * 0.5f;
		final float endLeftY = (p2.leftY + p3.leftY) * 0.5f;

		final float endRightX = (p2.rightX + p3.rightX) * 0.5f;
		final float endRightY = (p2.rightY + p3.rightY) * 0.5f;

		// Each edge is a quadratic curve with p2's edge point as control, and straight lines join
		// the two edges at each end, so consecutive pieces meet at shared midpoints.
		this.segmentPath.reset();
		this.segmentPath.moveTo(startLeftX, startLeftY);
		this.segmentPath.quadTo(p2.leftX, p2.leftY, endLeftX, endLeftY);
		this.segmentPath.lineTo(endRightX, endRightY);
		this.segmentPath.quadTo(p2.rightX, p2.rightY, startRightX, startRightY);
		this.segmentPath.close();
		this.path.addPath(this.segmentPath);
		this.segments.add(new Path(this.segmentPath));
	}

	// Offsets the edges of p1 perpendicular to the summed directions of p1 and p2.
	private void computeEdgeOffsets(final VOPoint p1, final VOPoint p2) {
		// The sum of the two unit directions lies along the corner's bisector, and its
		// perpendicular (-dy, dx), scaled to strokeWidth * pressure, gives the offset. Example:
		// directions (1,0) and (0,1) at pressure 1 sum to (1,1) with length 1.414, giving an
		// offset of (-7.07, 7.07).
		float prevDirX = p1.dirX;
		float prevDirY = p1.dirY;
		float nextDirX = p2.dirX;
		float nextDirY = p2.dirY;
		float dx = prevDirX + nextDirX;
		float dy = prevDirY + nextDirY;
		float norm = dx * dx + dy * dy;
		if (norm != 0) {
			final double length = Math.sqrt(norm);
			final float offset = (this.strokeWidth * p1.pressure);
			final float offsetX = -(float) (dy * offset / length);
			final float offsetY = (float) (offset * dx / length);
			p1.leftX = p1.x + offsetX;
			p1.leftY = p1.y + offsetY;
			p1.rightX = p1.x - offsetX;
			p1.rightY = p1.y - offsetY;
		} else {
			// Opposite directions, or two zero directions, cancel out, and the edges then collapse
			// onto the centre point.
			p1.leftX = p1.x;
			p1.leftY = p1.y;
			p1.rightX = p1.x;
			p1.rightY = p1.y;
		}
	}

	/**
	 * Places the edges perpendicular to the point's own direction, because the final point has no
	 * following direction to average with. A zero direction puts both edges on the centre.
	 */
	private void offsetEndpoints(final VOPoint point) {
		final float offset = (this.strokeWidth * point.pressure);
		final float dx = -offset * point.dirY;
		final float dy = offset * point.dirX;
		point.leftX = point.x + dx;
		point.leftY = point.y + dy;
		point.rightX = point.x - dx;
		point.rightY = point.y - dy;
	}
	@Override
	public List<VOPoint> getPoints() {
		// Call this after the last addPoint; it sets the last point back to pressure 1. If no
		// point has been added since construction, lastPoint is null and this line throws a
		// NullPointerException.
		this.lastPoint.pressure = 1;
		if (this.pointCount == 1) {
			// The single point is added again. The zero-length step leaves its direction at zero,
			// so both entries get centred edges and the list grows to two.
			this.addPoint(this.points.get(0));
		} else if (this.pointCount == 2) {
			// Two points: the last point's edges come from its own direction. Then the trapezoid
			// from the first point and the centre line between the two points are added.
			final VOPoint p0 = this.points.get(0);
			final VOPoint p1 = this.lastPoint;
			this.offsetEndpoints(p1);
			this.addTrapezoid(p0, p1);
			this.addLineSegment(p0, p1);
		} else if (this.pointCount > 2) {
			// Three or more points: a closing curve piece ends at the midpoint of the p2 and p3
			// edges, followed by the centre line from p2 to p3.
			final VOPoint p1 = this.points.get(this.pointCount - 3);
			final VOPoint p2 = this.points.get(this.pointCount - 2);
			final VOPoint p3 = this.lastPoint;
			this.offsetEndpoints(p3);
			this.addCurveSegment(p1, p2, p3);
			this.addLineSegment(p2, p3);
		}
		return this.points;
	}

	/**
	 * A straight piece from sp's edges to the midpoint of the sp and ep edges, which is where the
	 * first curve piece later starts.
	 */
	private void addTrapezoid(final VOPoint sp, final VOPoint ep) {
		final float spLeftX = sp.leftX;
		final float spLeftY = sp.leftY;
		final float spRightX = sp.rightX;
		final float spRightY = sp.rightY;
		final float epLeftX = (sp.leftX + ep.leftX) * 0.5f;
		final float epLeftY = (sp.leftY + ep.leftY) * 0.5f;
		final float epRightX = (sp.rightX + ep.rightX) * 0.5f;
		final float epRightY = (sp.rightY + ep.rightY) * 0.5f;
		this.segmentPath.reset();
		this.segmentPath.moveTo(spLeftX, spLeftY);
		this.segmentPath.lineTo(epLeftX, epLeftY);
		this.segmentPath.lineTo(epRightX, epRightY);
		this.segmentPath.lineTo(spRightX, spRightY);
		this.segmentPath.close();
		this.path.addPath(this.segmentPath);
		this.segments.add(new Path(this.segmentPath));
	}

	/**
	 * Adds only the centre line between the two points, closed back on itself, with no width.
	 */
	private void addLineSegment(final VOPoint sp, final VOPoint ep) {
		this.segmentPath.reset();
		this.segmentPath.moveTo(sp.x, sp.y);
		this.segmentPath.lineTo(ep.x, ep.y);
		this.segmentPath.close();
		this.segments.add(new Path(this.segmentPath));
		this.path.addPath(this.segmentPath);
	}

	@Override
	public void reset() {
		this.points.clear();
		this.path.reset();
		this.segments.clear();
		this.pointCount = 0;
	}

	@Override
	public RectF getBounds() {
		// Bounds of the combined path, grown by strokeWidth (10) on every side; the rectangle is
		// empty when no point has been added.
		final RectF r = new RectF();
		if (this.pointCount > 0) {
			this.path.computeBounds(r, false);
			r.inset(-this.strokeWidth, -this.strokeWidth);
		} else
			r.setEmpty();
		return r;
	}

	@Override
	public Path getPath() {
		// Returns the live combined path, not a copy, so later addPoint or clear calls change it.
		return this.path;
	}
	@Override
	public Path buildPath(List<VOPoint> points) {
		return new Path();
	}
	@Override
	public void setPressureModel(PressureModel pressureModel) {
	}

}
