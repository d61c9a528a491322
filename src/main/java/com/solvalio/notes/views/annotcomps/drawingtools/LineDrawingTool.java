/*
 * Turns a drag into a line annotation whose ends are the drag's start and current points,
 * converted from view to page space by toPage. The arrow flag adds the LineArrow intent and a
 * closed arrow head at the end, and onDraw previews the same segment while dragging.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.notes.settings.LineAnnotSettings;

/** Draws a line from where the drag starts to where it ends; an arrow has a closed arrow head at its end. */
public class LineDrawingTool extends AnnotDrawingTool {
	private final boolean arrow;

	public LineDrawingTool(Activity activity) {
		this(activity, false);
	}

	public LineDrawingTool(Activity activity, boolean arrow) {
		super(activity);
		this.arrow = arrow;
	}

	@Override
	protected ActionAnnotation create() {
		// A drag shorter than TAP counts as a tap, and the end is moved 60 units times zoom() to
		// the right: at zoom 2, a tap at (100, 50) gives an end at (220, 50).
		if (Math.hypot(current.x - start.x, current.y - start.y) < TAP)
			current.set(start.x + 60 * zoom(), start.y);
		PointF a = toPage(start), b = toPage(current);
		LineAnnotation line = new LineAnnotation(null, a.x, a.y, b.x, b.y, arrow ? "LineArrow" : null, pageHeight());
		line.setColor(LineAnnotSettings.COLOR);
		line.setAlpha(LineAnnotSettings.ALPHA);
		line.setBorderWidth(LineAnnotSettings.BORDER_WIDTH);
		if (arrow)
			line.setLineEndStyle("ClosedArrow");
		return line;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLine(start.x, start.y, current.x, current.y, paint);
	}
}
