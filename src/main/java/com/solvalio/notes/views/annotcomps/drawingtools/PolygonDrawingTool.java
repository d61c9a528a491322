/*
 * Gathers tapped points in view coordinates and previews them as joined segments. create returns
 * null, so ending a single touch makes nothing. A double tap converts each point through toPage
 * into the vertices of a polygon or polyline, applies the line settings' colour, alpha and width,
 * clears the points and hands the annotation to done.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.notes.settings.LineAnnotSettings;

import java.util.Vector;

/** Draws a polygon (closed) or a polyline (open) point by point: each tap adds a point, a double tap ends it. */
public class PolygonDrawingTool extends AnnotDrawingTool {
	private final boolean closed;
	private final Vector<PointF> points = new Vector<PointF>();

	public PolygonDrawingTool(Activity activity, boolean closed) {
		super(activity);
		this.closed = closed;
	}

	/**
	 * Distance is measured in view pixels against TAP: with the last point at (10, 10), a tap at
	 * (12, 13) is about 3.6 away and is added only when TAP is at most that.
	 */
	@Override
	protected void begin(PointF p) {
		// the taps of a double tap land on the point already there
		if (points.isEmpty() || Math.hypot(points.lastElement().x - p.x, points.lastElement().y - p.y) >= TAP)
			points.add(p);
	}

	@Override
	protected ActionAnnotation create() {
		return null;
	}

	@Override
	public void doubleTap(MotionEvent e) {
		if (pageView == null)
			return;
		// With fewer than two points there is no shape to make, so done(null) ends the tool with
		// nothing added.
		if (points.size() < 2) {
			done(null);
			return;
		}
		PolylineAnnotation a = closed ? new PolygonAnnotation(pageHeight(), null) : new PolylineAnnotation(pageHeight(), null);
		Vertices v = a.getVertices();
		for (PointF p : points) {
			PointF q = toPage(p);
			v.addVertex(q.x, q.y);
		}
		a.revalidateRectangle();
		a.setColor(LineAnnotSettings.COLOR);
		a.setAlpha(LineAnnotSettings.ALPHA);
		a.setBorderWidth(LineAnnotSettings.BORDER_WIDTH);
		// The points are cleared before done, so the next shape starts from an empty list.
		points.clear();
		done(a);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 1; i < points.size(); i++)
			canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y, paint);
	}
}
