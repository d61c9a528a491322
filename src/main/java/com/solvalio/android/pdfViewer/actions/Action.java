package com.solvalio.android.pdfViewer.actions;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * An action of a link, a bookmark or a form field (PDF 1.7, 12.6), read by ActionUtil from an
 * action dictionary. perform carries it out: what acts on the document (form reset and
 * submission, hiding fields, layers, JavaScript) is done here; what needs the program showing
 * the document (going to a page, opening a URI or a file, named navigation) is handed to its Host.
 */
public abstract class Action {

	/** What carrying out actions needs from the program that shows the document. */
	public interface Host {
		/** Go to a page or open a URI or file: GotoPageAction, GotoPageRemoteAction, LaunchAction, URLAction, NamedAction. */
		void show(Action action);

		/** The activity form submission runs in (null when there is none). */
		Activity getActivity();

		/** Writes the whole document for a submission that sends it, and takes the server's answer. */
		FormSubmitter.SubmitCallback getSubmitCallback();
	}

	/** The /S name of the action. */
	public abstract String getActionType();

	/** Carries the action out on the document; by default the host is asked to. */
	public void perform(PDFDocument doc, Host host) throws PDFException {
		if (host != null)
			host.show(this);
	}
}
