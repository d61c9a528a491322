package com.solvalio.android.pdfViewer.fonts;

/** The font text starts with before any Tf: Helvetica at size 1. */
public class FontMetricsFactory {
	public static FontMetrics getDefault() {
		return FontFactory.createMissingFont(1, "Helvetica");
	}
}
