/*
 * Decodes 4-bit samples through the palette, two per byte with the high nibble first; only
 * decodeRow produces output.
 */
package com.solvalio.android.pdf.raster;

public class Gray4Decoder extends RasterDecoder {
	public Gray4Decoder(byte[] bytes, int width, int height, int[] palette) {
		super(bytes, width, height, palette);
	}

	@Override
	public void decodeRow(int y, int[] pixels) {
		int rowStart = y * (int) Math.ceil(width / 2f);

		int ofs = 0;
		for (int x = 0; x < width / 2; x++) {
			pixels[ofs] = palette[(data[rowStart + x] & 0xf0) >> 4];
			pixels[ofs + 1] = palette[data[rowStart + x] & 0x0f];

			ofs += 2;
		}
		// An odd width leaves one pixel in the high nibble of the row's last byte; width 5 uses
		// stride 3.
		if (pixels.length % 2 != 0)
			pixels[ofs] = palette[(data[rowStart + width / 2] & 0xf0) >> 4];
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
