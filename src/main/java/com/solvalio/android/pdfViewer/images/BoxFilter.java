package com.solvalio.android.pdfViewer.images;

/**
 * Image resampling filter that weights all samples within half a pixel of
 * the center equally.
 */
public class BoxFilter extends FilterKernel {

	@Override
	public float getDefaultRadius() {
		return 0.5f;
	}

	@Override
	public float weight(float x) {
		return ((x > -0.5f) && (x <= 0.5f)) ? 1.0f : 0.0f;
	}

	@Override
	public String getName() {
		return "Box";
	}
}
