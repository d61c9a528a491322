package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Matrix;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * Makes the painter of a shading dictionary. Axial and radial shadings (types 2 and 3) are drawn;
 * the other types are reported and paint nothing.
 */
public class ShadingFactory {
	/** baseMatrix: the transformation of the shading's space to device pixels. */
	public static ClipDrawer create(PdfDictionary shading, GraphicsState ctx, PageResources resources, Matrix baseMatrix)
			throws PDFException {
		int type = GeometryUtils.toInt(shading.getResolved("ShadingType"));
		if (type == 2)
			return new AxialShadingPattern(shading, ctx, ShadingPattern.colorSpaceOf(shading, ctx, resources), baseMatrix);
		if (type == 3)
			return new RadialShadingPattern(shading, ctx, ShadingPattern.colorSpaceOf(shading, ctx, resources), baseMatrix);
		ErrorLogger.log("Shading type " + type + " is not drawn");
		return null;
	}
}
