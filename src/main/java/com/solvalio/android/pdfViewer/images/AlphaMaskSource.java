package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterBitmap;

/**
 * PixelWriter that provides a direct alpha mask.
 */
public class AlphaMaskSource implements PixelWriter {
	/**
	 * Decoder for row data.
	 */
	private RasterBitmap decoder;

	/**
	 * Buffer to contain a row of decoded alpha values.
	 */
	private int[] rowBuffer;

	/**
	 * Creates an alpha pixel writer over the given decoder.
	 * 
	 * @param decoder
	 *            decoder used to obtain row data.
	 */
	public AlphaMaskSource(RasterBitmap decoder) {
		this.decoder = decoder;

		rowBuffer = new int[decoder.getWidth()];
	}

	@Override
	public void writeRegion(int x1, int y1, int x2, int y2, int pitch,
			int[] pixels) {
		for (int y = y1; y < y2; y++) {
			// Obtain the alpha row.
			decoder.readRow(y, rowBuffer);

			// Write the alpha row to the proper row.
			int rowOffset = (y - y1) * pitch;

			for (int x = x1; x < x2; x++) {
				int pixel = rowOffset + x;

				pixels[pixel] &= 0x00ffffffL;
				pixels[pixel] |= (255 - rowBuffer[x]) << 24;
			}
		}
	}

	@Override
	public synchronized void writeRow(int row, int[][] comps, int[] pixels) {
		decoder.readRow(row, rowBuffer);

		for (int x = 0; x < pixels.length; x++) {
			pixels[x] &= 0x00ffffffL;
			pixels[x] |= (255 - rowBuffer[x]) << 24;
		}
	}
}
