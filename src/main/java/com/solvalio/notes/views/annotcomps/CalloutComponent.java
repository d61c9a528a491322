package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected callout: its box moved with its pointer. */
public class CalloutComponent extends AnnotComponentMovable {
	public CalloutComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, false);
	}
}
