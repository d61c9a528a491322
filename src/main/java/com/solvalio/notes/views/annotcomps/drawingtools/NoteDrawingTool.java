package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.notes.settings.NoteAnnotSettings;

/** Puts a note where the page is tapped and opens it to type its text (cancelling removes it). */
public class NoteDrawingTool extends AnnotDrawingTool {
	public NoteDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		PointF p = toPage(current);
		TextAnnotation note = new TextAnnotation(pageHeight());
		note.setPosition(p.x, p.y);
		note.setColor(NoteAnnotSettings.COLOR);
		note.setAlpha(NoteAnnotSettings.ALPHA);
		// opened by the tool (as just added), not again when it is selected
		note.setInitialOpen(true);
		return note;
	}

	@Override
	protected boolean editsText() {
		return true;
	}
}
