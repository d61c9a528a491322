package com.solvalio.android.pdfViewer.colorspace;

/**
 * The Pattern colour space (PDF 1.7, 8.6.6.2). Colours in it are patterns, set by name with scn;
 * an uncoloured pattern also takes components of the underlying space, which give its colour.
 */
public class PatternColorSpace extends ColorSpace {
	private final ColorSpace underlying;

	public PatternColorSpace(ColorSpace underlying) {
		this.underlying = underlying;
	}

	@Override
	public int getComponentCount() {
		return underlying != null ? underlying.getComponentCount() : 0;
	}

	@Override
	public int toColor(float[] c) {
		return underlying != null && c.length >= underlying.getComponentCount() ? underlying.toColor(c) : 0xff000000;
	}
}
