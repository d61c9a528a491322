package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/** A selected highlight, underline or strike-out: it stays on its text (it is not moved). */
public class MarkupComponent extends AnnotComponent implements AnnotComponentHideable {
	public MarkupComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
