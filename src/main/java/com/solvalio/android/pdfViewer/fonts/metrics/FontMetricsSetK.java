/*
 * Holds one StandardFontMetrics instance, created eagerly when the class loads, whose private
 * constructor sets ascent to 820 and descent to -143.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetK
extends StandardFontMetrics{
	private static FontMetricsSetK instance = new FontMetricsSetK();
	
	private FontMetricsSetK() {
		ascent = 820;
		descent = -143;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
