package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected line or arrow: moved with both its ends. */
public class LineComponent extends AnnotComponentMovable {
	public LineComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, false);
	}
}
