/*
 * Reduces 16-bit samples to 8 bits in place by integer division by 256, then forwards the rows to
 * the next renderer in the pipeline.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * Scale from 16 bits per component to 8 bits per component.
 */
public class DownscaleTransform implements ImageRenderer {
	private ImageRenderer next;

	
	public DownscaleTransform(ImageRenderer t_renderer) {
		next = t_renderer;
	}
	
	@Override
	public RowModel getColorMap() {
		return next.getColorMap();
	}

	@Override
	public void paintRow(int t_offsetY, int[][] t_rows, Canvas t_canvas, Paint t_paint, RowModel t_renderState) {
		for (int i = 0; i < t_rows.length; i++) {
			for (int j = 0; j < t_rows[i].length; j++) {
				// Truncates toward zero, so 65535 becomes 255 and any value below 256 becomes 0.
				t_rows[i][j] = t_rows[i][j] / 256;
			}
		}
		
		next.paintRow(t_offsetY, t_rows, t_canvas, t_paint, t_renderState);
	}
}
