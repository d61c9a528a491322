package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;

/**
 * Draws a callout: the drag starts at what it points to and ends where its text box goes (a tap
 * puts the box up and to the right); then its text is typed.
 */
public class CalloutDrawingTool extends FreeTextDrawingTool {
	public CalloutDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		if (Math.hypot(current.x - start.x, current.y - start.y) < TAP)
			current.set(start.x + 40 * zoom(), start.y - 60 * zoom());
		PointF head = toPage(start), end = toPage(current);
		CalloutAnnotation callout = new CalloutAnnotation(pageHeight());
		style(callout);
		RectF box = new RectF(end.x, end.y - 20, end.x + 120, end.y + 20);
		callout.setRectangle(new RectF(0, 0, 1, 1));
		float kneeX = head.x < box.left ? box.left - 10 : box.right + 10;
		float knee = head.x < box.left ? box.left : box.right;
		callout.setPointsAndTextRect(new float[] { head.x, head.y, kneeX, box.centerY(), knee, box.centerY() }, box);
		return callout;
	}
}
