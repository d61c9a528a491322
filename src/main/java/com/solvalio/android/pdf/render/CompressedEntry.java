/*
 * Cross-reference entry for an object kept inside an object stream. Reading it asks that stream,
 * using the reference stored at construction.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.SecurityHandler;

/** An object stored in an object stream. */
public class CompressedEntry extends XRefEntry {
	private final ObjectStream stream;
	private final PdfReference ref;

	public CompressedEntry(ObjectStream stream, PdfReference ref) {
		this.stream = stream;
		this.ref = ref;
	}

	@Override
	public PdfObject readObject(XRefTable document, SecurityHandler security, PdfReference r) throws PDFException {
		// The security handler and the reference argument are not used here.
		return stream.getObject(ref);
	}
}
