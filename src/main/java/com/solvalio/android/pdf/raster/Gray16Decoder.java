/*
 * Maps 16-bit samples through the palette, two bytes per pixel with the high byte first; only
 * decodeRow produces output.
 */
package com.solvalio.android.pdf.raster;

public class Gray16Decoder extends RasterDecoder {
	
	public Gray16Decoder(byte[] bytes, int width, int height, int[] palette) {
		super(bytes, width, height, palette);
	}


	@Override
	public void decodeRow(int y, int[] pixels) {
		int rowStart = y * width * 2;

		// For example, bytes 0x01 then 0x02 give palette index 258.
		for (int x = 0; x < width; x++)
			pixels[x] = palette[((data[rowStart + 2 * x] & 0xff) << 8) + (data[rowStart + 2 * x + 1] & 0xff)];
	}


	@Override
	public int[] getPixels() {
		return null;
	}


	@Override
	public byte[] getBytes() {
		return null;
	}

}
