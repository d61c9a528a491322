/*
 * Creates a text box from the drag, styled with the text box defaults, and has its properties open
 * at once so its text can be typed. The callout tool reuses style.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.FreeTextBox;
import com.solvalio.notes.settings.FreeTextAnnotSettings;

/** Draws a text box by dragging (a tap gives one of 150 x 40 points) and opens it to type its text. */
public class FreeTextDrawingTool extends AnnotDrawingTool {
	public FreeTextDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		return style(new FreeTextBox(pageHeight()));
	}

	protected FreeTextBox style(FreeTextBox box) {
		// A drag under 8 pixels counts as a tap: e.g. from (10,10) to (12,13) is about 3.6 pixels,
		// which gives a 150 by 40 box at the touch point.
		box.setRectangle(dragRect(150, 40));
		box.setBorderColor(FreeTextAnnotSettings.BORDER_COLOR);
		box.setBorderWidth(FreeTextAnnotSettings.BORDER_WIDTH);
		box.setTextColor(FreeTextAnnotSettings.TEXT_COLOR);
		box.setFontSize(FreeTextAnnotSettings.FONT_SIZE);
		box.setFont(FreeTextAnnotSettings.FONT);
		if (FreeTextAnnotSettings.HAS_FILL_COLOR)
			box.setColor(FreeTextAnnotSettings.FILL_COLOR);
		box.setHasFillColor(FreeTextAnnotSettings.HAS_FILL_COLOR);
		return box;
	}

	@Override
	protected boolean editsText() {
		return true;
	}
}
