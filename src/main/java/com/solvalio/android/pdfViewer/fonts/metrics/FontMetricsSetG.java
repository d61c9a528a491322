/*
 * Holds one StandardFontMetrics instance, created eagerly when the class loads, whose private
 * constructor sets ascent to 718 and descent to -207.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetG
extends StandardFontMetrics{
	private static FontMetricsSetG instance = new FontMetricsSetG();
	
	private FontMetricsSetG() {
		ascent = 718;
		descent = -207;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
