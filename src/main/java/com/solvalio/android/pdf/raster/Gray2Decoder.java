/*
 * Decodes 2-bit samples through the palette, four per byte with the leftmost pixel in the top two
 * bits; only decodeRow produces output.
 */
package com.solvalio.android.pdf.raster;

public class Gray2Decoder extends RasterDecoder {
	public Gray2Decoder(byte[] bytes, int width, int height, int[] palette) {
		super(bytes, width, height, palette);
	}

	@Override
	public void decodeRow(int y, int[] pixels) {
		int rowStart = y * (int) Math.ceil(width / 4f);

		int ofs = 0;
		int bits = 0xC0;
		int shift = 6;
		for (int x = 0; x < width / 4; x++) {
			// Mask and shift step down two bits per pixel; byte 0xE4 (11 10 01 00) gives indices
			// 3, 2, 1, 0.
			pixels[ofs] = palette[(data[rowStart + x] & bits) >> shift];
			pixels[ofs + 1] = palette[(data[rowStart + x] & bits >> 2) >> (shift - 2)];
			pixels[ofs + 2] = palette[(data[rowStart + x] & bits >> 4) >> (shift - 4)];
			pixels[ofs + 3] = palette[(data[rowStart + x] & bits >> 6) >> (shift - 6)];

			ofs += 4;
		}

		// Tail pixels read the byte after the whole ones; width 6 uses stride 2 and takes two
		// pixels from the second byte.
		int remainder = pixels.length % 4;
		if (remainder != 0) {
			bits = 0xC0;
			shift = 6;
			for (int x = 0; x < remainder; x++) {
				pixels[ofs + x] = palette[(data[rowStart + width / 4] & bits) >> shift];

				bits >>= 2;
				shift -= 2;
			}
		}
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
