package com.solvalio.viewer.listeners;

import com.solvalio.android.pdfProcess.PDFDocument;

/** Told when a document the viewer was asked to open is open, or could not be opened. */
public interface LoadCallback {
	/** @param doc the open document, null when it failed; error why it failed, else null */
	void documentLoaded(PDFDocument doc, Throwable error);
}
