/*
 * Single-component grey space; getInstance and getDefault return the same shared object.
 */
package com.solvalio.android.pdfViewer.colorspace;

/** DeviceGray (and CalGray, taken as DeviceGray). */
public class GrayColorSpace extends ColorSpace {
	private static final GrayColorSpace INSTANCE = new GrayColorSpace();

	public static GrayColorSpace getInstance() {
		return INSTANCE;
	}

	public static GrayColorSpace getDefault() {
		return INSTANCE;
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int toColor(float[] c) {
		// The one value fills all three channels; for example, 0.5 becomes 128 each, giving
		// 0xff808080.
		return rgb(c[0], c[0], c[0]);
	}
}
