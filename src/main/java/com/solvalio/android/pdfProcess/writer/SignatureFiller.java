package com.solvalio.android.pdfProcess.writer;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.PDFContent;

/**
 * What PdfWriter2.saveWithSignature needs of a signature (pdfProcess.signature.SignatureInfo):
 * put the signature bytes into the place reserved for them in the saved file.
 */
public interface SignatureFiller {
	void fillSignatureBytes(long pdfStart, PDFContent content) throws PDFException;
}
