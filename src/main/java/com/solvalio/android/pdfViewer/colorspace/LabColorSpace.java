/*
 * toColor turns Lab into ARGB. It undoes the CIE lightness function to get XYZ scaled by the white
 * point, applies the XYZ-to-sRGB matrix and sRGB gamma, and then rgb clamps each channel.
 */
package com.solvalio.android.pdfViewer.colorspace;

/**
 * CIE L*a*b* (PDF 1.7, 8.6.5.4): L* 0 to 100, a* and b* in the space's Range (default -100 to
 * 100), relative to its WhitePoint; converted through XYZ to sRGB.
 */
public class LabColorSpace extends ColorSpace {
	private final float[] whitePoint;
	private final float[] range;

	public LabColorSpace(float[] whitePoint, float[] range) {
		this.whitePoint = whitePoint != null ? whitePoint : new float[] { 0.9505f, 1f, 1.089f };
		this.range = range != null ? range : new float[] { -100, 100, -100, 100 };
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public float[] getRange(int i) {
		// Component 0 (L*) is fixed at 0 to 100; a* takes range[0..1] and b* takes range[2..3].
		return i == 0 ? new float[] { 0, 100 } : new float[] { range[i * 2 - 2], range[i * 2 - 1] };
	}

	@Override
	public float[] getDefaults() {
		return new float[] { 0, Math.max(0, range[0]), Math.max(0, range[2]) };
	}

	private static double inverse(double t) {
		// Cubic above 6/29 and linear below it, so L* 0 (t = 16/116) gives exactly 0, which is
		// black.
		return t >= 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29);
	}

	private static float gamma(double v) {
		return (float) (v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
	}

	@Override
	public int toColor(float[] c) {
		// For example, L* 100 with a* = b* = 0 gives l = 1, so XYZ equals the white point, and the
		// default point maps to about 1 per channel, which is white.
		double l = (c[0] + 16) / 116.0;
		double x = whitePoint[0] * inverse(l + c[1] / 500.0);
		double y = whitePoint[1] * inverse(l);
		double z = whitePoint[2] * inverse(l - c[2] / 200.0);
		return rgb(gamma(3.2406 * x - 1.5372 * y - 0.4986 * z), gamma(-0.9689 * x + 1.8758 * y + 0.0415 * z),
				gamma(0.0557 * x - 0.2040 * y + 1.0570 * z));
	}
}
