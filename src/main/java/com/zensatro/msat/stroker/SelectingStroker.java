/*
 * Builds a closed outline around a sequence of points for drawing a translucent selection area.
 * Each point gets left and right handles, offset perpendicular to its direction by half the width
 * times its pressure. From the third point on, each new point adds the band around the point
 * before it: straight edges join midpoints, and quadratic curves pass through the handles.
 * getPoints finishes the outline with corner handles at the last point and a straight end, and
 * buildPath runs reset, one addPoint per point and getPoints in one pass. The colour and width
 * setters do nothing, so output is always black with width 1.
 */
package com.zensatro.msat.stroker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.pressure.PressureModel;
import com.zensatro.msat.stroke2.Stroker;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implementation of the {@link Stroker} interface.
 *  
 *
 */
public final class SelectingStroker implements Stroker {
	
	private static String                 TAG            = "SelectingStroker";
	
	private static boolean                debugEnabled = false;	

	/**
	 * Scales every handle offset; reset restores it together with width.
	 */
	private float                         halfWidth      = 0.5f;
	private float                         width          = 1.0f;
	private final int                     color;
	/**
	 * pointCount selects the branch in addPoint and getPoints. distance accumulates each point's
	 * distance for the pressure model.
	 */
	private int                           pointCount, inputCount, distance;

	private final ArrayList<VOPoint>      points         = new ArrayList<VOPoint>(128);
	private final Path                    path           = new Path();
	private float                         lastX, lastY;
	private VOPoint                       lastPoint;
	private PressureModel       pressureModel;

	public SelectingStroker() {
		color = 0xFF000000;
	}

	/**
	 * Resets the stroker.
	 */
	@Override
	public void reset() {
		points.clear();
		path.reset();
		pointCount = inputCount = distance = 0;
		this.halfWidth = 0.5f;
		this.width = 1.0f;
	}

	/**
	 * Clears the current input.
	 */
	@Override
	public void clear() {
		points.clear();
		path.reset();
		pointCount = inputCount = distance = 0;
	}

	@Override
	public void addPoint(VOPoint currentPoint) {
		// The first point has no predecessor, so direction is computed only from the second point
		// on.
		if (pointCount > 0)
			VOPoint.computeDirection(currentPoint, lastPoint);

		distance += currentPoint.distance;

		if (pressureModel != null)
			pressureModel.computePressure(currentPoint, distance);

    // On the second point, the first point's handles borrow the new point's direction, because it
    // has none of its own.
    if (pointCount == 1) {
      // the first point has no direction of its own: use the one of the current point
      final VOPoint p0 = lastPoint;
      final float s = halfWidth * p0.pressure;
      final float vx = -s * currentPoint.dirY;
      final float vy = s * currentPoint.dirX;
      p0.leftX = p0.x + vx;
      p0.leftY = p0.y + vy;
      p0.rightX = p0.x - vx;
      p0.rightY = p0.y - vy;
    }
    else if (pointCount == 2) {
			final VOPoint p0 = points.get(0);
			computeSegmentHandles(lastPoint, currentPoint, halfWidth);
			
			drawFirstSegment(p0, lastPoint);
			
		} 
		else if (pointCount > 2) {
			// Drawing lags one point behind input: the band centred on points[n-2] needs the
			// handles of points[n-1], which were just computed.
			final VOPoint p0 = points.get(pointCount - 3);
			final VOPoint p1 = points.get(pointCount - 2);
			
			computeSegmentHandles(lastPoint, currentPoint, halfWidth);
			
			drawMiddleSegment(p0, p1, lastPoint);
		}
		
		points.add(currentPoint);
		this.lastPoint = currentPoint;
		pointCount++;
		inputCount++;
	}

	@Override
	public List<VOPoint> getPoints() {
		// The pressure model may reset the last point's pressure before the end is built.
		if (pointCount > 1 && pressureModel != null)
			pressureModel.resetPressure(lastPoint);
		
		// A lone point is fed in again, which only sets handles, so the path stays empty.
		if (pointCount == 1) {
			addPoint(points.get(0));
		} 
		else if (pointCount == 2) {
			// last lineTo.
			final VOPoint p0 = points.get(0);
			final VOPoint p1 = lastPoint;

			computeCornerHandles(p1, halfWidth);

			drawFirstSegment(p0, p1);
      drawLastSegment(p0, p1);
		} 
		else if (pointCount > 2) {
			final VOPoint p0 = points.get(pointCount - 3);
			final VOPoint p1 = points.get(pointCount - 2);
			final VOPoint p2 = lastPoint;

			// The end point has no following point, so its handles use its own direction alone.
			// This method appends to the path, so calling it twice for one stroke adds the end
			// twice.
			computeCornerHandles(p2, halfWidth);

			drawMiddleSegment(p0, p1, p2);
			drawLastSegment(p1, p2);
		}
		
		return points;
	}

	@Override
	public void draw(Canvas canvas) {
		// Debug marks: magenta at each point, red at left handles, blue at right handles.
		if (debugEnabled) {
			VOPoint point;
			Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    	    
	    for (int i = 0; i < pointCount; i++) {
	      point = points.get(i);
	      
	      paint.setColor(0xFFFF00FF);
	      canvas.drawCircle(point.x, point.y, 2, paint);
	      
	      paint.setColor(0xFFFF0000);
	      canvas.drawCircle(point.leftX, point.leftY, 2, paint);
	      
	      paint.setColor(0xFF0000FF);
	      canvas.drawCircle(point.rightX, point.rightY, 2, paint);
	    }
		}
		
		// A copy is closed and filled, so the stored path stays open and later segments can still
		// be appended to it.
		Path pathToDraw = new Path(path);
		Paint paint = new Paint();
		paint.setColor(0x550022dd);
		paint.setStyle(Paint.Style.FILL);
		pathToDraw.close();
		canvas.drawPath(pathToDraw, paint );
	}

	@Override
	public Path buildPath(List<VOPoint> points) {
		// Returns the stroker's own Path object, which the next buildPath call resets, so a caller
		// that keeps it must copy it.
		reset();
		clear();
		final int count = points.size();
		for (int i = 0; i < count; i++)
			addPoint(points.get(i));
		getPoints();
		return path;
	}

	/**
	 * Sums the two directions to get the bisector, normalises it, and offsets perpendicular to it.
	 * Example: directions (1, 0) and (0, 1) at pressure 1 with half width 0.5 give (vx, vy) of
	 * about (-0.354, 0.354). Opposite directions cancel to zero length, and the handles then
	 * collapse onto the point.
	 */
	private static void computeSegmentHandles(VOPoint p0, VOPoint p1, float halfWidth) {
		final float dx = p0.dirX + p1.dirX;
		final float dy = p0.dirY + p1.dirY;
		final float len2 = dx * dx + dy * dy;
		if (len2 != 0) {
			final double len = Math.sqrt(len2);
			final float s = p0.pressure * halfWidth;
			final float vx = -(float) (s * dy / len);
			final float vy = (float) (s * dx / len);
			p0.leftX = p0.x + vx;
			p0.leftY = p0.y + vy;
			p0.rightX = p0.x - vx;
			p0.rightY = p0.y - vy;
		} else {
			p0.leftX = p0.x;
			p0.leftY = p0.y;
			p0.rightX = p0.x;
			p0.rightY = p0.y;
		}
	}
	
	/**
	 * No normalisation is done here, so the offset length equals pressure times half width times
	 * the direction's length.
	 */
	private static void computeCornerHandles(VOPoint p0, float halfWidth) {
		final float dx = p0.dirX;
		final float dy = p0.dirY;
		final float s = p0.pressure * halfWidth;
		final float vx = -(float) (s * dy);
		final float vy = (float) (s * dx);
		p0.leftX = p0.x + vx;
		p0.leftY = p0.y + vy;
		p0.rightX = p0.x - vx;
		p0.rightY = p0.y - vy;
	}

	/**
	 * Starts the outline at the first point's left handle, goes to the left midpoint, crosses to
	 * the right midpoint and returns to the right handle, giving a straight start cap.
	 */
	private final void drawFirstSegment(VOPoint p0, VOPoint p1) {
		lastX = p0.leftX;
		lastY = p0.leftY;
		final float rightX = p0.rightX;
		final float rightY = p0.rightY;
		final float leftX = 0.5f * (p0.leftX + p1.leftX);
		final float leftY = 0.5f * (p0.leftY + p1.leftY);
		final float rightX2 = 0.5f * (p0.rightX + p1.rightX);
		final float rightY2 = 0.5f * (p0.rightY + p1.rightY);
		
		path.moveTo(lastX, lastY);
		path.lineTo(leftX, leftY);
		path.lineTo(rightX2, rightY2);
		path.lineTo(rightX, rightY);
	}
	
	/**
	 * Goes forward along the left side through p1's left handle, then back along the right side
	 * through p1's right handle. Consecutive bands share their midpoint edges, so the fill forms
	 * one ribbon.
	 */
	private final void drawMiddleSegment(VOPoint p0, VOPoint p1, VOPoint p2) {
		final float leftX = 0.5f * (p0.leftX + p1.leftX);
		final float leftY = 0.5f * (p0.leftY + p1.leftY);
		final float rightX = 0.5f * (p0.rightX + p1.rightX);
		final float rightY = 0.5f * (p0.rightY + p1.rightY);
		final float leftX2 = 0.5f * (p1.leftX + p2.leftX);
		final float leftY2 = 0.5f * (p1.leftY + p2.leftY);
		final float rightX2 = 0.5f * (p1.rightX + p2.rightX);
		final float rightY2 = 0.5f * (p1.rightY + p2.rightY);
		
		path.lineTo(leftX, leftY);
		path.quadTo(p1.leftX, p1.leftY, leftX2, leftY2);
		path.lineTo(rightX2, rightY2);
		path.quadTo(p1.rightX, p1.rightY, rightX, rightY);
	}

	/**
	 * Runs to the last point's handles and across between them, giving a straight end cap.
	 */
	private final void drawLastSegment(VOPoint p0, VOPoint p1) {
		final float leftX = 0.5f * (p0.leftX + p1.leftX);
		final float leftY = 0.5f * (p0.leftY + p1.leftY);
		final float rightX = 0.5f * (p0.rightX + p1.rightX);
		final float rightY = 0.5f * (p0.rightY + p1.rightY);
		final float leftX2 = p1.leftX;
		final float leftY2 = p1.leftY;
		final float rightX2 = p1.rightX;
		final float rightY2 = p1.rightY;
		
		path.lineTo(leftX, leftY);
		path.lineTo(leftX2, leftY2);
		path.lineTo(rightX2, rightY2);
		path.lineTo(rightX, rightY);
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public void setColor(int color) {
		
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public void setWidth(float width) {
		
	}

	@Override
	public RectF getBounds() {
		final RectF bounds = new RectF();
		if (pointCount > 0) {
			path.computeBounds(bounds, false);
			// A negative inset grows each side by halfWidth to cover the outline's width. With no
			// points, the bounds are empty.
			bounds.inset(-halfWidth, -halfWidth);
		} 
		else 
			bounds.setEmpty();
		return bounds;
	}

	@Override
	public Path getPath() {
		return path;
	}
	
	@Override
	public void setPressureModel(PressureModel l) {
		pressureModel = l;
	}

}
