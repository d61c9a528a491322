package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected rubber stamp: moved and resized by its corner. */
public class AnnotComponentStamp extends AnnotComponentMovable {
	public AnnotComponentStamp(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, true);
	}
}
