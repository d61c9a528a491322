/*
 * Exposes one shared StandardFontMetrics object, built once at class load, whose private
 * constructor sets ascent 629 and descent -157.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetH
extends StandardFontMetrics{
	private static FontMetricsSetH instance = new FontMetricsSetH();
	
	private FontMetricsSetH() {
		ascent = 629;
		descent = -157;
	}
	
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
