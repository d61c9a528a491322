package com.solvalio.android.pdfProcess;

/** A font PDFCanvas can draw text in. */
public abstract class PDFFont {
	public enum Style {
		NORMAL, BOLD, ITALIC, BOLDITALIC
	}
}
