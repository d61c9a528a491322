/*
 * Exposes one shared StandardFontMetrics object, built once at class load, whose private
 * constructor sets ascent 718 and descent -207.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetL
extends StandardFontMetrics{
	private static FontMetricsSetL instance = new FontMetricsSetL();
	
	private FontMetricsSetL() {
		ascent = 718;
		descent = -207;
	}
	
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
