package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

/** JavaScript: a script run by the document's JavaScript handler. */
public class JSAction extends Action {
	private String javascript;
	private PDFStream stream;

	public JSAction(String javascript) {
		this.javascript = javascript;
	}

	/** A script held in a stream, read when it is first asked for. */
	public JSAction(PDFStream stream) {
		this.stream = stream;
	}

	@Override
	public String getActionType() {
		return "JavaScript";
	}

	public synchronized String getJavascript() throws PDFException {
		if (javascript == null && stream != null)
			javascript = new PdfString(stream.getBytes()).getText();
		return javascript;
	}

	/** Runs the script in the document's scope (event type Doc). */
	@Override
	public void perform(PDFDocument doc, Host host) {
		doc.setContainsJavaScript(true);
		FieldEventDispatcher handler = doc.getJSHandler();
		if (handler != null)
			handler.dispatchDocOpen(this);
	}
}
