package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.notes.settings.InkAnnotSettings;

import java.util.Vector;

/**
 * Draws freehand strokes, as many as wanted on one page; the drawing becomes one ink annotation
 * when the tool stops: a double tap, a touch on another page, or another tool.
 */
public class InkDrawingTool extends AnnotDrawingTool {
	private final Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();

	public InkDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected void begin(PointF p) {
		Vector<PointF> stroke = new Vector<PointF>();
		stroke.add(p);
		strokes.add(stroke);
	}

	@Override
	protected void moved(PointF p) {
		// a tap's lift adds no point: a stroke of one point is no stroke
		if (!strokes.isEmpty() && !strokes.lastElement().lastElement().equals(p))
			strokes.lastElement().add(p);
	}

	/** Strokes are gathered until the tool stops. */
	@Override
	protected ActionAnnotation create() {
		return null;
	}

	@Override
	public void doubleTap(MotionEvent e) {
		stopTool();
	}

	/** Ends the drawing: its strokes become an annotation of the page. */
	public void stopTool() {
		if (pageView == null)
			return;
		InkAnnotation ink = null;
		for (Vector<PointF> stroke : strokes) {
			if (stroke.size() < 2)
				continue;
			if (ink == null)
				ink = newInk();
			Vertices v = ink.addGesture();
			for (PointF p : stroke) {
				PointF q = toPage(p);
				v.addVertex(q.x, q.y);
			}
		}
		strokes.clear();
		if (ink != null)
			ink.revalidateRectangle();
		done(ink);
	}

	/** The annotation the strokes go into, in the tool's colour and width. */
	protected InkAnnotation newInk() {
		InkAnnotation ink = new InkAnnotation(pageHeight());
		ink.setColor(InkAnnotSettings.COLOR);
		ink.setAlpha(InkAnnotSettings.ALPHA);
		ink.setBorderWidth(InkAnnotSettings.BORDER_WIDTH);
		return ink;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Vector<PointF> stroke : strokes) {
			Path path = new Path();
			path.moveTo(stroke.get(0).x, stroke.get(0).y);
			for (PointF p : stroke)
				path.lineTo(p.x, p.y);
			canvas.drawPath(path, paint);
		}
	}
}
