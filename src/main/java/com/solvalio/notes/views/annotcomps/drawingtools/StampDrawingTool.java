package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;

/** Puts the chosen standard rubber stamp (its text, in red) where the page is tapped. */
public class StampDrawingTool extends AnnotDrawingTool {
	private final String stamp;

	public StampDrawingTool(Activity activity, String stamp) {
		super(activity);
		this.stamp = stamp;
	}

	@Override
	protected ActionAnnotation create() {
		PointF p = toPage(current);
		RubberStampAnnotation a = new RubberStampAnnotation(stamp, Color.RED, pageHeight());
		// the standard stamp's name: its label without spaces (For Comment: ForComment)
		a.setStampName(stamp.replace(" ", ""));
		RectF r = a.getRectangle();
		float w = r != null && r.width() > 0 ? r.width() : 120, h = r != null && r.height() > 0 ? r.height() : 40;
		a.setRectangle(new RectF(p.x, p.y, p.x + w, p.y + h));
		return a;
	}
}
