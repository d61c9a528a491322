/*
 * Builds a square annotation from the drag, using the square settings' border colour and width, an
 * optional fill and alpha. style takes these values as parameters, so a subclass can pass its own
 * while reusing the rectangle step.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.notes.settings.SquareAnnotSettings;

/** Draws a square (a rectangle) by dragging its diagonal; a tap gives one of 60 x 40 points. */
public class SquareDrawingTool extends AnnotDrawingTool {
	public SquareDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		SquareAnnotation a = new SquareAnnotation(pageHeight());
		return style(a, SquareAnnotSettings.BORDER_COLOR, SquareAnnotSettings.BORDER_WIDTH, SquareAnnotSettings.HAS_FILL_COLOR, SquareAnnotSettings.FILL_COLOR,
				SquareAnnotSettings.ALPHA);
	}

	protected SquareAnnotation style(SquareAnnotation a, int color, float width, boolean fill, int fillColor, int alpha) {
		a.setRectangle(dragRect(60, 40));
		a.setColor(color);
		a.setBorderWidth(width);
		// The interior colour is set only when fill is true; otherwise fillColor is ignored.
		if (fill)
			a.setInternalColor(fillColor);
		a.setAlpha(alpha);
		return a;
	}
}
