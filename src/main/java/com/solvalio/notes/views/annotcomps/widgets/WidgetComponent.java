package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A form field's widget selected on the page: the field is filled in place through it. The
 * field's scripts run as the core changes its value; its page is drawn again.
 */
public class WidgetComponent extends AnnotComponent {
	public WidgetComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public WidgetAnnotation getWidget() {
		return (WidgetAnnotation) annot;
	}

	public FormField getField() {
		return getWidget().getField();
	}

	/** Runs a change of the field's value; a refused one is shown. */
	protected void change(Change change) {
		try {
			change.run();
		} catch (PDFException e) {
			ViewUtils.showError(getController().getActivity(), e);
		}
		getController().refreshPageView(pageView);
	}

	protected interface Change {
		void run() throws PDFException;
	}
}
