package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * SubmitForm: sends the form's data (FDF, XFDF, HTML form encoding or the whole PDF, as the
 * flags say) to a URL, or by mail for a mailto: target, through FormSubmitter.
 */
public class SubmitFormAction extends Action {
	private final String submitURL;
	private final int flags;
	private PdfArray fields;

	public SubmitFormAction(String submitURL, int flags) {
		this.submitURL = submitURL;
		this.flags = flags;
	}

	@Override
	public String getActionType() {
		return "SubmitForm";
	}

	public String getSubmitURL() {
		return submitURL;
	}

	public int getFlags() {
		return flags;
	}

	/** The fields to include or exclude (by name or field dictionary); null for all. */
	public PdfArray getFields() {
		return fields;
	}

	public void setFields(PdfArray fields) {
		this.fields = fields;
	}

	@Override
	public void perform(PDFDocument doc, Host host) throws PDFException {
		FormSubmitter.submitForm(this, doc.getAcroForm(), host.getSubmitCallback(), PDFDocument.getVersion(), host.getActivity(), doc.getName());
	}
}
