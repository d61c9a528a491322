/*
 * Evaluators map input x to outputs, filling y when its length fits.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

public interface PdfFunction
{
	public float [] evaluate (float x [], float y []) throws PDFException;
}
