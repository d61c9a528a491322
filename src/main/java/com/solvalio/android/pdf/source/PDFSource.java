package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/** Where a document comes from and where it is saved. */
public abstract class PDFSource {
	public abstract PDFContent getContent() throws IOException;

	/** A stream that writes the document's file (appends to it when append is set). */
	public abstract OutputStream getOutputStream(boolean append) throws IOException;

	public abstract boolean canSave();

	public abstract String getName();

	public abstract String getPath();
}
