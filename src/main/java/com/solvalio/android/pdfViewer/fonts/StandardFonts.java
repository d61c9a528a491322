package com.solvalio.android.pdfViewer.fonts;

/**
 * The standard fonts by the names annotations and form fields give them: "helvetica",
 * "courier", "times-roman" or a standard base font name (any other name stands for Helvetica).
 */
public class StandardFonts {
	/** The typeface of the standard font a name stands for. */
	public static StandardFontTF getFont(String name) {
		return new StandardFontTF(baseFont(name));
	}

	/** The font a (default appearance) font name stands for, at a size. */
	public static FontMetrics getFont(String name, float size) {
		return FontFactory.createMissingFont(size, name);
	}

	/** Helvetica, at size 1. */
	public static FontMetrics getDefaultFont() {
		return FontMetricsFactory.getDefault();
	}

	private static String baseFont(String name) {
		String n = name != null ? name.toLowerCase() : "";
		return n.startsWith("courier") ? "Courier" : n.startsWith("times") ? "Times-Roman" : "Helvetica";
	}
}
