package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected note: moved; a double tap opens its text (a note put on the page opens it at once). */
public class NoteComponent extends AnnotComponentMovable {
	public NoteComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, false);
	}
}
