package com.solvalio.android.pdfViewer.colorspace;

/**
 * A PDF colour space (PDF 1.7, 8.6): the number of components of its colours and their
 * conversion to Android's ARGB colours, for single colours (toColor) and for rows of image
 * samples (getRowModel).
 */
public abstract class ColorSpace implements ColorConverter {
	public abstract int getComponentCount();

	/** The opaque ARGB colour of the components (each in the range the space gives them). */
	public abstract int toColor(float[] components);

	@Override
	public int toRgb(float[] components) {
		return toColor(components);
	}

	public ColorConverter createConverter() {
		return this;
	}

	/** The initial colour of the space (PDF 1.7, table 74): every component 0. */
	public float[] getDefaults() {
		return new float[getComponentCount()];
	}

	/** The range of component i: 0 to 1 unless the space says otherwise. */
	public float[] getRange(int i) {
		return new float[] { 0, 1 };
	}

	/** A converter of image sample rows, whose components run from 0 to 255 over the range. */
	public RowModel getRowModel() {
		return new RowModel(this);
	}

	static int clamp255(float v) {
		return v <= 0 ? 0 : v >= 1 ? 255 : (int) (v * 255 + 0.5f);
	}

	static int rgb(float r, float g, float b) {
		return 0xff000000 | clamp255(r) << 16 | clamp255(g) << 8 | clamp255(b);
	}
}
