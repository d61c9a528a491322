package com.solvalio.notes.views.annotcomps.fields;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.views.PDFPageView;

/** A push button: a tap carries out its actions (the gesture handler runs its mouse scripts and actions). */
public class WidgetFieldComponent extends WidgetComponent {
	public WidgetFieldComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
