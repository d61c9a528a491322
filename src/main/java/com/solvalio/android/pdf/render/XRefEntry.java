package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.SecurityHandler;

/** An entry of the cross-reference table: where the object of a reference comes from. */
public abstract class XRefEntry implements ObjectLoader {
	/** The object, read (and decrypted) on first use. */
	public abstract PdfObject readObject(XRefTable document, SecurityHandler security, PdfReference ref) throws PDFException;

	/** Checks that the entry really holds the object of the reference. */
	public void verify(XRefTable document, PdfReference ref) throws PDFException {
	}

	@Override
	public PdfObject load(XRefTable document, SecurityHandler security, PdfReference ref) throws PDFException {
		return readObject(document, security, ref);
	}
}
