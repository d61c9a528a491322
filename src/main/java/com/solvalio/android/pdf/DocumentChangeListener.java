package com.solvalio.android.pdf;

/** Told of changes to a document's pages, annotations and fields, and of its saving. */
public interface DocumentChangeListener {
	void documentChanged(DocumentEvent event);

	void documentSaved(String path);
}
