package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.PixelWriter;

/** Receives decoded RGB rows and paints them with the alpha of the image's mask. */
public class ARGBPainter extends RGBPainter {
	private final PixelWriter mask;

	public ARGBPainter(Canvas canvas, Paint paint, PixelWriter mask) {
		super(canvas, paint);
		this.mask = mask;
	}

	@Override
	public void paintRow(int y, int left, int count, int[] pixels) {
		int[] row = new int[left + count];
		System.arraycopy(pixels, 0, row, left, count);
		mask.writeRow(y, null, row);
		canvas.drawBitmap(row, left, count, left, y, count, 1, true, paint);
	}
}
