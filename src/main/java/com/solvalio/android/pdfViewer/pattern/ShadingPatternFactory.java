/*
 * Turns a shading pattern into a painter by reading its Matrix and Shading entries and delegating
 * to ShadingFactory.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Matrix;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/** Makes the painter of a shading pattern (PatternType 2): its shading in the pattern's space. */
public class ShadingPatternFactory {
	public static ClipDrawer createShadingPattern(PdfDictionary pattern, GraphicsState ctx, PageResources resources)
			throws PDFException {
		// The pattern's Matrix becomes the shading's baseMatrix, which the radial shading inverts
		// to map pixels back into shading space.
		Matrix m = DrawingUtil.toMatrix((PdfArray) pattern.getResolved("Matrix"));
		return ShadingFactory.create((PdfDictionary) pattern.getResolved("Shading"), ctx, resources, m);
	}
}
