package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/** The source of a document made in memory: no bytes and no file. */
public class EmptyPDFSource extends PDFSource {
	@Override
	public PDFContent getContent() {
		return new PDFContent(new byte[0]);
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		throw new IOException("The document has no file.");
	}

	@Override
	public boolean canSave() {
		return false;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getPath() {
		return null;
	}
}
