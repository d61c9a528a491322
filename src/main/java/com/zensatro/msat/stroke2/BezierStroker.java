/*
 * Turns a sequence of input points into the filled outline of a stroke whose width varies with
 * pressure. Each point gets left and right offset points at half the width times its pressure.
 * addPoint sets the offsets of the point one step back, because a point's normal depends on the
 * direction that follows it, and appends the outline between earlier points to fillPath. getPoints
 * must be called after the last point to add the final curve and end cap. draw fills fillPath,
 * while dirtyPath collects only the pieces added since the last draw or reset.
 */
package com.zensatro.msat.stroke2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.pressure.PressureModel;

import java.util.ArrayList;
import java.util.List;

public final class BezierStroker implements Stroker {
  public static String TAG = "Stroker";

  private float halfWidth = 0.5f;

  private VOPoint lastPoint;
  private PressureModel pressureModel;
  private int pointCount;
  private int distance;

  /**
   * Every point added since the last reset or clear, in input order; getPoints hands out this list
   * itself, not a copy.
   */
  private final ArrayList<VOPoint> points = new ArrayList<VOPoint>(128);

  private final Paint strokePaint = new Paint();
  private final Path fillPath = new Path();
  private final Path scratchPath = new Path();
  private final Path dirtyPath = new Path();
  private final ArrayList<Path> segments = new ArrayList<Path>(10);

  private float width;

  private int color = 0xFF000000;

  /**
   * Points added since the last draw; draw only fills when this is above zero.
   */
  private int drawnCount;

  public static int historyLimit = 19;

  public BezierStroker() {
    this.strokePaint.setAntiAlias(true);
    this.strokePaint.setStyle(Paint.Style.FILL);
    this.strokePaint.setColor(this.color);
    this.setWidth(5f);
  }

  @Override
  public final void setWidth(final float width) {
    this.width = width;
    this.halfWidth = this.width * 0.5f;
    strokePaint.setStrokeWidth(this.width);
  }

  @Override
  public final void reset() {
    points.clear();
    fillPath.reset();
    dirtyPath.reset();
    segments.clear();
    pointCount = 0;
    drawnCount = 0;
    distance = 0;
  }

  @Override
  public final void clear() {
    points.clear();
    fillPath.reset();
    dirtyPath.reset();
    segments.clear();
    pointCount = 0;
    drawnCount = 0;
    distance = 0;

  }

  @Override
  public final void addPoint(final VOPoint p) {
    // The first point has no predecessor, so no direction is computed for it; its offsets later
    // use the second point's direction.
    if (pointCount > 0) {
      VOPoint.computeDirection(p, lastPoint);
    }
    // Running path length, summed from each point's distance field and passed to the pressure
    // model.
    distance += p.distance;
    if (pressureModel != null) {
      pressureModel.computePressure(p, distance);
    }

    // Example: width 5 gives halfWidth 2.5; a first point with pressure 1 and a second point
    // heading along (1,0) give rdx 0 and rdy 2.5, so left is (x, y+2.5) and right is (x, y-2.5).
    if (pointCount == 1) {
      final VOPoint a = lastPoint;
      final float w = a.pressure * this.halfWidth;
      final float rdx = -w * p.dirY;
      final float rdy = w * p.dirX;
      a.leftX = a.x + rdx;
      a.leftY = a.y + rdy;
      a.rightX = a.x - rdx;
      a.rightY = a.y - rdy;

    } else if (pointCount == 2) {
      final VOPoint a = points.get(0);
      final VOPoint b = lastPoint;
      // Point 1's offsets use the bisector of its incoming and outgoing directions; the first
      // piece then runs from point 0's offsets to the midpoints toward point 1.
      computeNormals(b, p, this.halfWidth);
      addSegment(a, b);

    } else if (pointCount > 2) {
      // Once c's offsets are set, the piece centred on b can be drawn, running from the a–b
      // midpoints to the b–c midpoints.
      final VOPoint a = points.get(pointCount - 3);
      final VOPoint b = points.get(pointCount - 2);
      final VOPoint c = lastPoint;

      computeNormals(c, p, this.halfWidth);
      addCurve(a, b, c);
    }

    // The counters rise only after the geometry step, so the branches above see the count from
    // before this point.
    points.add(p);
    lastPoint = p;
    pointCount++;
    drawnCount++;
  }

  @Override
  public final List<VOPoint> getPoints() {

    // Runs before the normal below, so any pressure change the model makes to the final point
    // affects its width.
    if (pointCount > 0 && this.pressureModel != null) {
      this.pressureModel.resetPressure(lastPoint);
    }

    // A single point gets no geometry here; buildPath draws such strokes as a circle instead.
    if (pointCount == 1) {
      // DO NOTHING FOR THE MOMENT
    } else if (pointCount == 2) {
      final VOPoint a = points.get(0);
      final VOPoint b = lastPoint;

      // The final point has no following direction, so its offsets are perpendicular to its own
      // direction rather than to a bisector.
      computeNormal(b, this.halfWidth);
      addSegment(a, b);
      addTail(a, b);

    } else if (pointCount > 2) {
      final VOPoint a = points.get(pointCount - 3);
      final VOPoint b = points.get(pointCount - 2);
      final VOPoint c = lastPoint;

      computeNormal(c, this.halfWidth);
      addCurve(a, b, c);
      // The curve stops at the b–c midpoints; addTail fills the remaining half out to c's offsets.
      addTail(b, c);
    }

    return points;
  }

  @Override
  public final void draw(final Canvas canvas) {
    if (pointCount > 0) {
      // The whole accumulated fillPath is filled, not only the pieces added since the last draw.
      final boolean incrementalRendering = drawnCount > 0;
      if (incrementalRendering) {
        canvas.drawPath(fillPath, strokePaint);
      }
      drawnCount = 0;
      // Clearing dirtyPath here makes getSegmentBounds report only geometry added after this draw.
      dirtyPath.reset();
    }
  }

  @Override
  public final Path buildPath(final List<VOPoint> points) {
    reset();
    final int count = points.size();
    // Example: points (0,0) and (1,1) are about 1.41 apart, under 2, so they render as a dot; with
    // width 5 and pressure 1 its radius is 10.
    if (count == 1 || (count == 2 && Math.hypot(points.get(1).x - points.get(0).x, points.get(1).y - points.get(0).y) < 2)) {
      final VOPoint p = points.get(0);
      fillPath.addCircle(p.x, p.y, p.pressure * this.width * 2, Path.Direction.CW);
    } else if (count > 1) {
      clear();
      for (int i = 0; i < count; i++) {
        addPoint(points.get(i));
      }
      // getPoints adds the last curve and tail; without it the outline would end short of the
      // final point.
      getPoints();
    }
    return fillPath;
  }

  /**
   * Offsets b perpendicular to the normalised sum of b's and c's directions, so the edge bisects
   * the turn. Example: directions (1,0) and (0,1), halfWidth 2.5, pressure 1: the sum is (1,1)
   * with length 1.414, rdx = rdy ≈ 1.77, left is (x−1.77, y+1.77) and right is (x+1.77, y−1.77).
   */
  private static void computeNormals(final VOPoint b, final VOPoint c, final float halfWidth) {
    final float dbcx = b.dirX + c.dirX;
    final float dbcy = b.dirY + c.dirY;

    final float ac2 = dbcx * dbcx + dbcy * dbcy;
    // A zero sum means the two directions cancel exactly, so the offsets collapse onto the point
    // and no division by zero happens.
    if (ac2 != 0) {
      final double length = Math.sqrt(ac2);
      final float w = halfWidth * b.pressure;
      final float rdx = (float) (w * dbcy / length);
      final float rdy = (float) (w * dbcx / length);
      b.leftX = b.x - rdx;
      b.leftY = b.y + rdy;
      b.rightX = b.x + rdx;
      b.rightY = b.y - rdy;

    } else {
      b.leftX = b.x;
      b.leftY = b.y;
      b.rightX = b.x;
      b.rightY = b.y;
    }
  }

  /**
   * Used only for the stroke's final point, where no next direction exists.
   */
  private static void computeNormal(final VOPoint c, final float halfWidth) {
    final float w = halfWidth * c.pressure;
    final float rdx = -w * c.dirY;
    final float rdy = w * c.dirX;
    c.leftX = c.x + rdx;
    c.leftY = c.y + rdy;
    c.rightX = c.x - rdx;
    c.rightY = c.y - rdy;
  }

  /**
   * Outline from a's left edge to the left midpoint toward b, across to the right midpoint and
   * back to a's right edge, which starts the outline at a.
   */
  private final void addSegment(final VOPoint a, final VOPoint b) {
    final float Ax = a.leftX;
    final float Ay = a.leftY;
    final float Bx = a.rightX;
    final float By = a.rightY;
    final float Cx = (a.leftX + b.leftX) * 0.5f;
    final float Cy = (a.leftY + b.leftY) * 0.5f;
    final float Dx = (a.rightX + b.rightX) * 0.5f;
    final float Dy = (a.rightY + b.rightY) * 0.5f;

    scratchPath.reset();
    scratchPath.moveTo(Ax, Ay);
    scratchPath.lineTo(Cx, Cy);
    scratchPath.lineTo(Dx, Dy);
    scratchPath.lineTo(Bx, By);
    scratchPath.close();

    fillPath.addPath(scratchPath);
    dirtyPath.addPath(scratchPath);
  }

  /**
   * Covers b: each side is a quadratic curve between the a–b and b–c midpoints with b's own offset
   * as control point, so consecutive pieces meet at shared midpoints.
   */
  private final void addCurve(final VOPoint a, final VOPoint b, final VOPoint c) {

    final float Cx = (a.leftX + b.leftX) * 0.5f;
    final float Cy = (a.leftY + b.leftY) * 0.5f;
    final float Dx = (a.rightX + b.rightX) * 0.5f;
    final float Dy = (a.rightY + b.rightY) * 0.5f;
    final float Ex = (b.leftX + c.leftX) * 0.5f;
    final float Ey = (b.leftY + c.leftY) * 0.5f;
    final float Fx = (b.rightX + c.rightX) * 0.5f;
    final float Fy = (b.rightY + c.rightY) * 0.5f;

    scratchPath.reset();
    scratchPath.moveTo(Cx, Cy);
    scratchPath.quadTo(b.leftX, b.leftY, Ex, Ey);
    scratchPath.lineTo(Fx, Fy);
    scratchPath.quadTo(b.rightX, b.rightY, Dx, Dy);
    scratchPath.close();

    fillPath.addPath(scratchPath);
    dirtyPath.addPath(scratchPath);
  }

  /**
   * Outline from the a–b midpoints out to b's own offsets, filling the half-span that addSegment
   * and addCurve stop short of.
   */
  private final void addTail(final VOPoint a, final VOPoint b) {
    final float Cx = (a.leftX + b.leftX) * 0.5f;
    final float Cy = (a.leftY + b.leftY) * 0.5f;
    final float Bx = (a.rightX + b.rightX) * 0.5f;
    final float By = (a.rightY + b.rightY) * 0.5f;

    final float Ax = b.leftX;
    final float Ay = b.leftY;
    final float Dx = b.rightX;
    final float Dy = b.rightY;

    scratchPath.reset();
    scratchPath.moveTo(Cx, Cy);
    scratchPath.lineTo(Ax, Ay);
    scratchPath.lineTo(Dx, Dy);
    scratchPath.lineTo(Bx, By);
    scratchPath.close();

    fillPath.addPath(scratchPath);
    dirtyPath.addPath(scratchPath);
  }

  @Override
  public final int getColor() {
    return this.color;
  }

  @Override
  public final void setPressureModel(final PressureModel pressureModel) {
    this.pressureModel = pressureModel;
  }

  @Override
  public final float getWidth() {
    return this.width;
  }

  @Override
  public final void setColor(final int color) {
    this.color = color;
    this.strokePaint.setColor(this.color);
  }

  @Override
  public final RectF getBounds() {
    final RectF bounds = new RectF();
    if (pointCount > 0) {
      fillPath.computeBounds(bounds, false);
      // A negative inset grows the box by halfWidth on every side, for example 2.5 for width 5.
      bounds.inset(-halfWidth, -halfWidth);
    } else {
      bounds.setEmpty();
    }
    return bounds;
  }

  public final RectF getSegmentBounds() {
    final RectF bounds = new RectF();
    dirtyPath.computeBounds(bounds, false);
    return bounds;
  }

  @Override
  public final Path getPath() {
    return fillPath;
  }

}
