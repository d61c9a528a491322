/*
 * Makes a circle annotation in the dragged rectangle. It reuses the square tool's gesture and
 * styling, but with the circle's own settings.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.notes.settings.CircleAnnotSettings;

/** Draws a circle (an ellipse) in the rectangle dragged. */
public class CircleDrawingTool extends SquareDrawingTool {
	public CircleDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		// The settings are read when the gesture ends, so a default saved since the last circle
		// applies to this one.
		return style(new CircleAnnotation(pageHeight()), CircleAnnotSettings.BORDER_COLOR, CircleAnnotSettings.BORDER_WIDTH, CircleAnnotSettings.HAS_FILL_COLOR,
				CircleAnnotSettings.FILL_COLOR, CircleAnnotSettings.ALPHA);
	}
}
