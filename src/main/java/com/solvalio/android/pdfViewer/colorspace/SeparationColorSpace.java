package com.solvalio.android.pdfViewer.colorspace;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.function.PdfFunction;

/**
 * Separation and DeviceN (PDF 1.7, 8.6.6.4-5): colorants shown through their alternate space,
 * the tint transform function giving the alternate components of the tints.
 */
public class SeparationColorSpace extends ColorSpace {
	private final int count;
	private final ColorSpace alternate;
	private final PdfFunction tintTransform;
	private final boolean none;

	/** none: the colorant is None, which paints nothing (drawn as white here). */
	public SeparationColorSpace(int count, ColorSpace alternate, PdfFunction tintTransform, boolean none) {
		this.count = count;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
		this.none = none;
	}

	@Override
	public int getComponentCount() {
		return count;
	}

	/** Full tint: every component 1. */
	@Override
	public float[] getDefaults() {
		float[] d = new float[count];
		java.util.Arrays.fill(d, 1);
		return d;
	}

	@Override
	public int toColor(float[] c) {
		if (none)
			return 0xffffffff;
		try {
			return alternate.toColor(tintTransform.evaluate(c, null));
		} catch (PDFException e) {
			ErrorLogger.log(e);
			return 0xff000000;
		}
	}
}
