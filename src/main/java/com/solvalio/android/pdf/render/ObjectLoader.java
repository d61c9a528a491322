/*
 * Declares the single call that produces the object behind a cross-reference entry from its
 * document, security handler and reference.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.SecurityHandler;

/** Gives the object of a cross-reference entry. */
public interface ObjectLoader {
	PdfObject load(XRefTable document, SecurityHandler security, PdfReference ref) throws PDFException;
}
