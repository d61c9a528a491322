/*
 * Places a typewriter annotation at the tapped point, converted to page space, with the font, size
 * and text colour from the typewriter settings. It marks the tool as one that edits text.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.notes.settings.TypewriterAnnotSettings;

/** Types text on the page where it is tapped (no box, no border); left empty, it is removed. */
public class TypeWriterDrawingTool extends AnnotDrawingTool {
	public TypeWriterDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected ActionAnnotation create() {
		PointF p = toPage(current);
		TypewriterAnnotation t = new TypewriterAnnotation(pageHeight());
		t.setFont(TypewriterAnnotSettings.FONT);
		t.setFontSize(TypewriterAnnotSettings.FONT_SIZE);
		t.setTextColor(TypewriterAnnotSettings.TEXT_COLOR);
		// The box starts 100 units wide and one and a half lines high: a font size of 12 gives a
		// height of 18.
		t.setRectangle(new RectF(p.x, p.y, p.x + 100, p.y + TypewriterAnnotSettings.FONT_SIZE * 1.5f));
		return t;
	}

	@Override
	protected boolean editsText() {
		return true;
	}
}
