/*
 * Exposes one shared StandardFontMetrics object, built once at class load, whose private
 * constructor sets ascent 1000 and descent -250.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetJ
extends StandardFontMetrics{
	private static FontMetricsSetJ instance = new FontMetricsSetJ();
	
	private FontMetricsSetJ() {
		ascent = 1000;
		descent = -250;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
