/*
 * Maps each sample through a lookup table in place, then forwards the rows to the wrapped
 * renderer. Every sample must be a valid index into the table; a sample outside it throws
 * ArrayIndexOutOfBoundsException. The shared static tables spread 1-, 2- and 4-bit samples evenly
 * over 0–255, and the inverted forms run from 255 down to 0.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * An image pipeline transform that maps each component value through a lookup table.
 */
public class LookupTransform implements ImageRenderer {
	private ImageRenderer renderer;
	private int[] table;
	
	/**
	 * Each step is 255/(2^bits - 1): 255 for 1 bit, 85 for 2 bits and 17 for 4 bits. Each inverted
	 * table holds 255 minus the matching entry.
	 */
	final public static int[] binaryTable;
	final public static int[] twoBitTable;
	final public static int[] fourBitTable;
	final public static int[] invertedBinaryTable;
	final public static int[] invertedTwoBitTable;
	final public static int[] invertedFourBitTable;

	public LookupTransform(int[] t_table, ImageRenderer t_renderer) {
		table = t_table;
		renderer = t_renderer;
	}
	
	@Override
	public RowModel getColorMap() {
		return renderer.getColorMap();
	}

	@Override
	public void paintRow(int t_offsetY, int[][] t_rows, Canvas t_canvas, Paint t_paint, RowModel t_renderState) {
		for(int i = 0; i < t_rows.length; i++) {
			for(int j = 0; j < t_rows[i].length; j++) {
				// Replaces each value with its table entry, so row contents change for every later
				// stage.
				t_rows[i][j] = table[t_rows[i][j]];
			}
		}

		renderer.paintRow(t_offsetY, t_rows, t_canvas, t_paint, t_renderState);
	}
	
	static {
		binaryTable = new int[]{0, 255};
		twoBitTable = new int[]{0, 85, 170, 255};
		fourBitTable = new int[]{0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255};
		
		invertedBinaryTable = new int[]{255, 0};
		invertedTwoBitTable = new int[]{255, 170, 85, 0};
		invertedFourBitTable = new int[]{255, 238, 221, 204, 187, 170, 153, 136, 119, 102, 85, 68, 51, 34, 17, 0};
	}
}
