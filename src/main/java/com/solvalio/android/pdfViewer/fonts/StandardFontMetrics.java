package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.metrics.FontMetricsSetA;
import com.solvalio.android.pdfViewer.fonts.metrics.FontMetricsSetC;
import com.solvalio.android.pdfViewer.fonts.metrics.FontMetricsSetF;
import com.solvalio.android.pdfViewer.fonts.metrics.FontMetricsSetJ;
import com.solvalio.android.pdfViewer.fonts.metrics.FontMetricsSetK;

/**
 * Vertical metrics of a standard font (its AFM file's ascender and descender, in 1/1000 em):
 * one set for each family, as FontMetricsSetA .. N hold them.
 */
public abstract class StandardFontMetrics {
	protected int ascent;
	protected int descent;

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	/** The metrics of a standard font name (Times-Roman, Courier-Bold, Symbol ...). */
	public static StandardFontMetrics get(String standardName) {
		if (standardName.startsWith("Times"))
			return FontMetricsSetA.getInstance();
		if (standardName.startsWith("Courier"))
			return FontMetricsSetC.getInstance();
		if (standardName.equals("Symbol"))
			return FontMetricsSetJ.getInstance();
		if (standardName.equals("ZapfDingbats"))
			return FontMetricsSetK.getInstance();
		return FontMetricsSetF.getInstance();
	}
}
