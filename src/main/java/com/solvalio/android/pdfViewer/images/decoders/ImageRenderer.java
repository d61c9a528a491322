/*
 * Receives unpacked rows from ImageData.paintRows, which fetches the color map once and passes it
 * back with every row.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.RowModel;

public interface ImageRenderer {
	void paintRow(int row, int[][] rows, Canvas canvas, Paint paint, RowModel colorMap);

	RowModel getColorMap();
}
