package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.markup.InkAnnotation;

/** Writes a handwritten signature on the page: dark blue ink strokes, the annotation's subject "Signature". */
public class SignatureDrawingTool extends InkDrawingTool {
	public SignatureDrawingTool(Activity activity) {
		super(activity);
	}

	@Override
	protected InkAnnotation newInk() {
		InkAnnotation ink = new InkAnnotation(pageHeight());
		ink.setColor(Color.rgb(0, 0, 128));
		ink.setBorderWidth(2);
		ink.setSubject("Signature");
		return ink;
	}
}
