package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Pixel formats of decoded rasters: DEFAULT is one 8-bit value a pixel. */
public class ImageFormat {
	public static final ImageFormat DEFAULT = new ImageFormat();
	public static final ImageFormat defaultFormat = DEFAULT;

	/** The grey values (luminance, one byte a pixel, rows top down) of a bitmap. */
	public static byte[] toBytes(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		byte[] out = new byte[px.length];
		for (int i = 0; i < px.length; i++)
			out[i] = (byte) ((Color.red(px[i]) * 30 + Color.green(px[i]) * 59 + Color.blue(px[i]) * 11) / 100);
		return out;
	}
}
