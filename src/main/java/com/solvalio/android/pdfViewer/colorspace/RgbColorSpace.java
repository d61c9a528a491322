/*
 * Three-component RGB space; getInstance and getDefault return the same shared object.
 */
package com.solvalio.android.pdfViewer.colorspace;

/** DeviceRGB (and CalRGB, taken as DeviceRGB). */
public class RgbColorSpace extends ColorSpace {
	private static final RgbColorSpace INSTANCE = new RgbColorSpace();

	public static RgbColorSpace getInstance() {
		return INSTANCE;
	}

	public static RgbColorSpace getDefault() {
		return INSTANCE;
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public int toColor(float[] c) {
		// For example, components (1, 0, 0.5) give 255, 0 and 128, which is 0xffff0080.
		return rgb(c[0], c[1], c[2]);
	}
}
