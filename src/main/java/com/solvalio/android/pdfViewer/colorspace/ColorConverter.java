package com.solvalio.android.pdfViewer.colorspace;

/** Turns the components of a colour into an opaque ARGB colour. */
public interface ColorConverter {
	int toRgb(float[] components);
}
