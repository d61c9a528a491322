package com.solvalio.android.pdf.raster;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.images.ImageFormat;

/**
 * A decoded one-component raster (such as a mask), 8 bits a pixel: rows of values 0 to 255.
 */
public class RasterBitmap {
	private final int width;
	private final int height;
	private final byte[] pixels;

	private RasterBitmap(int width, int height, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * From packed samples (bpc bits each, rows starting on a byte), each mapped through the
	 * palette, which has an entry for every sample value.
	 */
	public static RasterBitmap create(byte[] data, int width, int height, int[] palette, int bpc) throws PDFException {
		RasterDecoder decoder = RasterDecoder.create(data, width, height, palette, bpc);
		byte[] px = new byte[width * height];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			decoder.decodeRow(y, row);
			for (int x = 0; x < width; x++)
				px[y * width + x] = (byte) row[x];
		}
		return new RasterBitmap(width, height, px);
	}

	/** From one byte a pixel, in the given format (8-bit values). */
	public static RasterBitmap create(byte[] data, int width, int height, ImageFormat format, int bpc) {
		byte[] px = new byte[width * height];
		if (data != null)
			System.arraycopy(data, 0, px, 0, Math.min(px.length, data.length));
		return new RasterBitmap(width, height, px);
	}

	/** From rows[y][x] of 8-bit values. */
	public static RasterBitmap create(int[][] rows, int width, int height, ImageFormat format, int bpc) {
		byte[] px = new byte[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				px[y * width + x] = (byte) rows[y][x];
		return new RasterBitmap(width, height, px);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Puts the values of row y (0 to 255) into row[0 .. width - 1]. */
	public void readRow(int y, int[] row) {
		int off = Math.max(0, Math.min(y, height - 1)) * width;
		for (int x = 0; x < width && x < row.length; x++)
			row[x] = pixels[off + x] & 0xff;
	}

	/** This raster resized (nearest sample) to the given size. */
	public RasterBitmap scaled(int w, int h) {
		if (w == width && h == height)
			return this;
		byte[] px = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = pixels[(int) ((long) y * height / h) * width + (int) ((long) x * width / w)];
		return new RasterBitmap(w, h, px);
	}
}
