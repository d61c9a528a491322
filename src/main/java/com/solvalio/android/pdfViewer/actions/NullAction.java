package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFDocument;

/** An action that does nothing: unknown, unsupported or without its target. */
public class NullAction extends Action {
	@Override
	public String getActionType() {
		return "Null";
	}

	@Override
	public void perform(PDFDocument doc, Host host) {
	}
}
