/*
 * Exposes one shared StandardFontMetrics object, built once at class load, whose private
 * constructor sets ascent 683 and descent -217.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetB
extends StandardFontMetrics{
	private static FontMetricsSetB instance = new FontMetricsSetB();
	
	private FontMetricsSetB() {
		ascent = 683;
		descent = -217;
	}
	
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
