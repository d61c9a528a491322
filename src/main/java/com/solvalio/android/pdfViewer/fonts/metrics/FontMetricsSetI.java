/*
 * Holds one StandardFontMetrics instance, created eagerly when the class loads, whose private
 * constructor sets ascent to 683 and descent to -217.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetI
extends StandardFontMetrics{
	private static FontMetricsSetI instance = new FontMetricsSetI();
	
	private FontMetricsSetI() {
		ascent = 683;
		descent = -217;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
