package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

/** JavaScript: a script run by the document's JavaScript handler. */
public class JSAction extends Action {
	private final String javascript;

	public JSAction(String javascript) {
		this.javascript = javascript;
	}

	@Override
	public String getActionType() {
		return "JavaScript";
	}

	public String getJavascript() {
		return javascript;
	}

	/** Runs the script in the document's scope (event type Doc). */
	@Override
	public void perform(PDFDocument doc, Host host) {
		FieldEventDispatcher handler = doc.getJSHandler();
		if (handler != null)
			handler.dispatchDocOpen(this);
	}
}
