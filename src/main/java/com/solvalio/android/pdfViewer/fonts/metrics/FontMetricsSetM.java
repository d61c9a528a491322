/*
 * Holds one StandardFontMetrics instance, created eagerly when the class loads, whose private
 * constructor sets ascent to 629 and descent to -157.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetM
extends StandardFontMetrics{
	private static FontMetricsSetM instance = new FontMetricsSetM();
	
	private FontMetricsSetM() {
		ascent = 629;
		descent = -157;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
