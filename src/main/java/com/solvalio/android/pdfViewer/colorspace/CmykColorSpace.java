package com.solvalio.android.pdfViewer.colorspace;

/**
 * DeviceCMYK, converted without a colour profile: each of red, green and blue is what its
 * complementary ink and black leave of the paper, r = (1 - c)(1 - k) (PDF 1.7, 10.3.5).
 */
public class CmykColorSpace extends ColorSpace {
	private static final CmykColorSpace INSTANCE = new CmykColorSpace();

	public static CmykColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int getComponentCount() {
		return 4;
	}

	/** Black: the initial colour of DeviceCMYK is 0 0 0 1. */
	@Override
	public float[] getDefaults() {
		return new float[] { 0, 0, 0, 1 };
	}

	@Override
	public int toColor(float[] c) {
		float white = 1 - c[3];
		return rgb((1 - c[0]) * white, (1 - c[1]) * white, (1 - c[2]) * white);
	}
}
