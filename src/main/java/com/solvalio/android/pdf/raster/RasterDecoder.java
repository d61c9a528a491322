/*
 * Base for grayscale raster decoders that hold the sample bytes, size and palette. create picks a
 * subclass by bits per component. Depths 1, 2, 4, 8 and 16 are checked first, so data holds every
 * padded row; any other depth raises PDFException.
 */
package com.solvalio.android.pdf.raster;

import com.solvalio.android.pdf.PDFException;

public abstract class RasterDecoder {
	
	protected byte[] data;
	protected int width, height;
	protected int[] palette;
	
	public RasterDecoder(byte[] bytes, int width, int height, int[] palette) {
		this.data = bytes;
		this.width = width;
		this.height = height;
		this.palette = palette;
	}

	public static RasterDecoder create(byte[] image, int width, int height,
			int[] palette, int bpc) throws PDFException {
		if (bpc == 1 || bpc == 2 || bpc == 4 || bpc == 8 || bpc == 16)
			checkBounds(image, width, height, palette, bpc);

		if (bpc == 1)
			return new Gray1Decoder(image, width, height, palette);
		else if (bpc == 2)
			return new Gray2Decoder(image, width, height, palette);
		else if (bpc == 4)
			return new Gray4Decoder(image, width, height, palette);
		else if (bpc == 8)
			return new Gray8Decoder(image, width, height, palette);
		if (bpc == 16)
			return new Gray16Decoder(image, width, height, palette);

		throw new PDFException("Invalid BPC for grayscale image: " + bpc);
	}

	private static void checkBounds(byte[] image, int width, int height,
			int[] palette, int bpc) throws PDFException {
		// The product is taken as long, so a huge width*height is caught instead of wrapping.
		if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
			throw new PDFException("Invalid image dimensions: " + width + " x " + height);
		// Each row is padded to whole bytes: width 10 at 1 bit needs (10+7)/8 = 2 bytes.
		long rowBytes = ((long) width * bpc + 7) / 8;
		if (image == null || image.length < rowBytes * height)
			throw new PDFException("Insufficient image data for " + width + " x " + height + " image");
		// Below 16 bits a non-null palette must cover every sample value, e.g. 16 entries at 4
		// bits; a null palette is not rejected here.
		if (bpc < 16 && palette != null && palette.length < (1 << bpc))
			throw new PDFException("Invalid palette size for grayscale image: " + palette.length);
	}

	public int getWidth() {
		return width;
	}

	public abstract void decodeRow(int y, int[] pixels);

	public abstract int[] getPixels();
	
	public abstract byte[] getBytes();

	public int getHeight() {
		return height;
	}

}
