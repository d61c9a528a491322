package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

/** The colour of a shading at a parameter value: the components of the shading's colour space. */
public interface ColorFunction {
	float[] evaluate(float[] t, float[] output) throws PDFException;
}
