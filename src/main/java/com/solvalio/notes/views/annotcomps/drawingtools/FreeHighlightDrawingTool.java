/*
 * Gives the ink tool it extends a freehand-highlight annotation, with colour, alpha and width
 * taken from the HIGHLIGHT settings that FreehandAnnotDialog saves.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.notes.settings.InkAnnotSettings;

/** Highlights freehand: wide, see-through strokes (an ink annotation of freehand highlight intent). */
public class FreeHighlightDrawingTool extends InkDrawingTool {
	public FreeHighlightDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected InkAnnotation newInk() {
		InkAnnotation ink = new InkAnnotation(pageHeight());
		// This intent is what sets it apart from a plain ink drawing, which uses the same
		// annotation class.
		ink.setFreehandIntent();
		ink.setColor(InkAnnotSettings.HIGHLIGHT_COLOR);
		ink.setAlpha(InkAnnotSettings.HIGHLIGHT_ALPHA);
		ink.setBorderWidth(InkAnnotSettings.HIGHLIGHT_WIDTH);
		return ink;
	}
}
