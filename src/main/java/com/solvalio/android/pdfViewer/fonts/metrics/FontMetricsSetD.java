/*
 * Exposes one shared StandardFontMetrics object, built once at class load, whose private
 * constructor sets ascent 629 and descent -157.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.StandardFontMetrics;

public class FontMetricsSetD
extends StandardFontMetrics{
	private static FontMetricsSetD instance = new FontMetricsSetD();
	
	private FontMetricsSetD() {
		ascent = 629;
		descent = -157;
	}
		
	public static StandardFontMetrics getInstance() {
		return instance;
	}
}
