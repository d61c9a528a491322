package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/** Receives decoded rows of samples in a colour space (such as CMYK) and paints their colours. */
public class CSPainter extends RGBPainter {
	private final ColorSpace colorSpace;
	private final float[] color;

	public CSPainter(Canvas canvas, Paint paint, ColorSpace colorSpace, int width) {
		super(canvas, paint);
		this.colorSpace = colorSpace;
		this.color = new float[colorSpace.getComponentCount()];
	}

	/** Paints count pixels of row y from samples (components interleaved, 0 to 255). */
	public void paintSamples(int y, int left, int count, byte[] samples) {
		int n = color.length;
		int[] pixels = new int[count];
		for (int x = 0; x < count; x++) {
			for (int c = 0; c < n; c++)
				color[c] = (samples[x * n + c] & 0xff) / 255f;
			pixels[x] = colorSpace.toColor(color);
		}
		paintRow(y, left, count, pixels);
	}
}
