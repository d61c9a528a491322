/*
 * Hide action: perform finds the field by its full name in the document's AcroForm and sets its
 * hidden state itself, without asking the host.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;

/** Hide: hides or shows the widgets of a form field (T, its full name). */
public class HideShowAction extends Action {
	private final String fieldName;
	/**
	 * True hides the widgets and false shows them again.
	 */
	private final boolean hide;

	public HideShowAction(String fieldName, boolean hide) {
		this.fieldName = fieldName;
		this.hide = hide;
	}

	@Override
	public String getActionType() {
		return "Hide";
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHide() {
		return hide;
	}

	@Override
	public void perform(PDFDocument doc, Host host) throws PDFException {
		// With no AcroForm, or no field of that name, the action does nothing and raises nothing.
		AcroForm form = doc.getAcroForm();
		FormField field = form != null ? form.getField(fieldName) : null;
		if (field != null)
			field.setHidden(hide);
	}
}
