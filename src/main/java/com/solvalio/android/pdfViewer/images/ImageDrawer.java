package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdfViewer.images.decoders.StreamImageData;

import java.io.IOException;

/** Draws stencil masks (PDF 1.7, 8.9.6.2): the painted samples in the current colour. */
public class ImageDrawer {
	/**
	 * Paints the samples of value 0 (1 with the decode array [1 0]) in color, on the image's
	 * pixel grid (0, 0 to width, height) of the canvas.
	 */
	public static void draw(StreamImageData data, double[] decode, int color, Canvas canvas) throws IOException {
		int w = data.getWidth(), h = data.getHeight();
		int paintValue = decode != null && decode[0] == 1 ? 1 : 0;
		int[] row = new int[w];
		int[] pixels = new int[w * h];
		for (int y = 0; y < h && data.readRow(row, 0) >= 0; y++)
			for (int x = 0; x < w; x++)
				if (row[x] == paintValue)
					pixels[y * w + x] = color;
		Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setFilterBitmap(!DrawingUtil.magnifies(canvas));
		canvas.drawBitmap(b, 0, 0, paint);
		b.recycle();
	}
}
