/*
 * Applies a PDF decode array to image rows in place and then passes them to the next renderer. The
 * i-th array of t_rows uses the i-th [min max] pair, so decodeRange needs two entries for each
 * array. Each value is scaled from 0..maxValue onto min..max and then onto 0–255.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

public class DecodeTransform implements ImageRenderer {
	private ImageRenderer next;
	private double[] decodeRange;
	private float maxValue;

	public DecodeTransform(double[] t_decode, int t_maxValue, ImageRenderer t_next) {
		next = t_next;
		decodeRange = t_decode;
		maxValue = t_maxValue;
	}
	
	@Override
	public RowModel getColorMap() {
		return next.getColorMap();
	}

	@Override
	public void paintRow(int t_offsetY, int[][] t_rows, Canvas t_canvas, Paint t_paint, RowModel t_renderState) {
		for(int i = 0; i < t_rows.length; i++) {
			double min = decodeRange[i * 2];
			double max = decodeRange[i * 2 + 1];

			for(int j = 0; j < t_rows[i].length; j++) {
				// maxValue is a float, so the division is not truncated. For example, with
				// maxValue 255 and [1 0], sample 51 becomes 255*(1 - 0.2) = 204.
				t_rows[i][j] = (int) (255.0 * (min + t_rows[i][j] / maxValue * (max - min)));
			}
		}

		next.paintRow(t_offsetY, t_rows, t_canvas, t_paint, t_renderState);
	}
}
