package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/** Base of the shadings (PDF 1.7, 8.7.4.5): the colour space their functions give colours in. */
public abstract class ShadingPattern {
	/** The colour space of a shading dictionary. */
	static ColorSpace colorSpaceOf(PdfDictionary shading, GraphicsState ctx, PageResources resources) throws PDFException {
		return ctx.getColorSpaceFactory().create(shading.getResolved("ColorSpace"), resources, ctx);
	}
}
