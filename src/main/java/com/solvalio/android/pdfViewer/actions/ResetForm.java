package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdfProcess.PDFDocument;

/** ResetForm: gives every field of the form its default value again. */
public class ResetForm extends Action {
	@Override
	public String getActionType() {
		return "ResetForm";
	}

	@Override
	public void perform(PDFDocument doc, Host host) throws PDFException {
		AcroForm form = doc.getAcroForm();
		if (form != null)
			form.resetFields();
	}
}
