package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Receives decoded rows of opaque RGB pixels and paints them on the image's pixel grid. */
public class RGBPainter {
	protected final Canvas canvas;
	protected final Paint paint;

	public RGBPainter(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}

	/** Paints pixels (0xRRGGBB, opaque) at columns left .. left + count - 1 of row y. */
	public void paintRow(int y, int left, int count, int[] pixels) {
		for (int i = 0; i < count; i++)
			pixels[i] |= 0xff000000;
		canvas.drawBitmap(pixels, 0, count, left, y, count, 1, false, paint);
	}
}
