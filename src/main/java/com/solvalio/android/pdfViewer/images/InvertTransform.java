package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * An image pipeline stage for the decode array [1 0] at 16 bits a component: inverts the
 * samples and scales them to 8 bits.
 */
public class InvertTransform implements ImageRenderer {
	private final ImageRenderer next;

	public InvertTransform(ImageRenderer next) {
		this.next = next;
	}

	@Override
	public RowModel getColorMap() {
		return next.getColorMap();
	}

	@Override
	public void paintRow(int row, int[][] rows, Canvas canvas, Paint paint, RowModel colorMap) {
		for (int[] r : rows)
			for (int j = 0; j < r.length; j++)
				r[j] = 255 - r[j] / 256;
		next.paintRow(row, rows, canvas, paint, colorMap);
	}
}
