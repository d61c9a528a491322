package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterBitmap;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

import java.io.IOException;

/** An image that can give its samples as a one-component raster (used for masks). */
public interface ImageSource {
	RasterBitmap createBitmap();

	/** Reads the samples of one-component images. */
	class PixelUnpacker {
		/**
		 * All rows of the decoder, resized (nearest sample) to width x height, each sample mapped
		 * through table: rows[y][x].
		 */
		public static int[][] unpack(ImageDecoder decoder, int width, int height, int[] table) throws IOException {
			int w = decoder.getWidth(), h = decoder.getHeight();
			int[][] source = new int[h][w];
			for (int y = 0; y < h && decoder.readRow(source[y], 0) >= 0; y++) {
			}
			int[][] rows = new int[height][width];
			for (int y = 0; y < height; y++) {
				int[] src = source[(int) ((long) y * h / height)];
				for (int x = 0; x < width; x++)
					rows[y][x] = table[Math.min(src[(int) ((long) x * w / width)], table.length - 1)];
			}
			return rows;
		}
	}
}
