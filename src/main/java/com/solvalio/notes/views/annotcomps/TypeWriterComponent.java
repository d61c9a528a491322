package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected typewriter text: moved; its size follows its text. */
public class TypeWriterComponent extends AnnotComponentMovable {
	public TypeWriterComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, false);
	}
}
