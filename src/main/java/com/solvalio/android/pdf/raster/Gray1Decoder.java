/*
 * Turns 1-bit rows, each padded to whole bytes, into colours by picking palette[0] for clear bits
 * and palette[1] for set bits, reading each byte from its top bit down. decodeRow fills one row
 * with palette entries as given. getPixels builds the whole image as opaque gray colours from the
 * low byte of those entries. getBytes builds the whole image as one byte per pixel. All three
 * share the same row stride and bit order.
 */
package com.solvalio.android.pdf.raster;

import android.graphics.Color;

public class Gray1Decoder extends RasterDecoder {

	/**
	 * Masks for pixel positions 0 to 7 within a byte, most significant bit first.
	 */
	private final static int[] bitMasks = new int[] { 0x80 /* 1000 0000 */,
		0x40 /* 0100 0000 */, 0x20 /* 0010 0000 */, 0x10 /* 0001 0000 */,
		0x8 /* 0000 1000 */, 0x4 /* 0000 0100 */, 0x2 /* 0000 0010 */,
		0x1 /* 0000 0001 */};

	public Gray1Decoder(byte[] bytes, int width, int height, int[] palette) {
		super(bytes, width, height, palette);
	}

	@Override
	public void decodeRow(int y, int[] pixels) {
		// Rows start on byte boundaries, so the stride is width/8 rounded up; width 10 gives 2
		// bytes per row.
		int rowStart = y * (int) Math.ceil(width / 8f);

		int zero = palette[0];
		int one = palette[1];
		int ofs = 0;
		// Each whole byte gives eight pixels; a partial last byte is handled after the loop.
		for (int x = 0; x < width / 8; x++) {
			pixels[ofs] = (data[rowStart + x] & bitMasks[0]) == 0 ? zero : one;
			pixels[ofs + 1] = (data[rowStart + x] & bitMasks[1]) == 0 ? zero : one;
			pixels[ofs + 2] = (data[rowStart + x] & bitMasks[2]) == 0 ? zero : one;
			pixels[ofs + 3] = (data[rowStart + x] & bitMasks[3]) == 0 ? zero : one;
			pixels[ofs + 4] = (data[rowStart + x] & bitMasks[4]) == 0 ? zero : one;
			pixels[ofs + 5] = (data[rowStart + x] & bitMasks[5]) == 0 ? zero : one;
			pixels[ofs + 6] = (data[rowStart + x] & bitMasks[6]) == 0 ? zero : one;
			pixels[ofs + 7] = (data[rowStart + x] & bitMasks[7]) == 0 ? zero : one;

			ofs += 8;
		}

		// The tail count comes from pixels.length, so the caller passes an array exactly width
		// long; for width 10, two pixels come from the top two bits of the row's second byte.
		int remainder = pixels.length % 8;
		if (remainder != 0) {
			for (int x = 0; x < remainder; x++)
				pixels[ofs + x] = palette[(data[rowStart + width / 8] & bitMasks[x]) == 0 ? 0 : 1];
		}
	}

	@Override
	public int[] getPixels() {
		int[] stack_pixels = new int[width * height];

		for (int y = 0; y < height; ++y) {
			int rowStart = y * (int) Math.ceil(width / 8f);
			// Only the low byte of each palette entry is kept and used as equal red, green and
			// blue with full alpha, so the result is gray.
			int zero = palette[0] & 0xFF;
			int one = palette[1] & 0xFF;
			int div=width / 8;int mod=width % 8;
			// Index of this row's first pixel in the flat width*height output.
			int completeRows = width * y;
			
			for (int bytenum = 0; bytenum < div; bytenum++) {

				int rowStartIdx = rowStart + bytenum;
				
				int gray0 = (     (data[rowStartIdx] & bitMasks[0]) == 0 ? zero : one		);
				int gray1 = (   (data[rowStartIdx] & bitMasks[1]) == 0 ? zero : one		);
				int gray2 = (    (data[rowStartIdx] & bitMasks[2]) == 0 ? zero : one		);
				int gray3 = (    (data[rowStartIdx] & bitMasks[3]) == 0 ? zero : one		);
				int gray4 = (  (data[rowStartIdx] & bitMasks[4]) == 0 ? zero : one		);
				int gray5 =(   (data[rowStartIdx] & bitMasks[5]) == 0 ? zero : one		);
				int gray6 = (    (data[rowStartIdx] & bitMasks[6]) == 0 ? zero : one		);
				int gray7 = (  (data[rowStartIdx] & bitMasks[7]) == 0 ? zero : one		);
				
				
				stack_pixels[completeRows + (bytenum * 8)] = 		Color.argb(255, gray0, 	gray0, 		gray0);
				stack_pixels[completeRows + (bytenum * 8 +1)] = 	Color.argb(255, gray1, 	gray1, 		gray1);
				stack_pixels[completeRows + (bytenum * 8 +2)] = 	Color.argb(255, gray2, 	gray2, 		gray2);
				stack_pixels[completeRows + (bytenum * 8 +3)] = 	Color.argb(255, gray3, 	gray3, 		gray3);
				stack_pixels[completeRows + (bytenum * 8 +4)] = 	Color.argb(255, gray4, gray4,gray4);
				stack_pixels[completeRows + (bytenum * 8 +5)] = 	Color.argb(255, gray5, 	gray5,		gray5);
				stack_pixels[completeRows + (bytenum * 8 +6)] = 	Color.argb(255, gray6,   gray6,		gray6);
				stack_pixels[completeRows + (bytenum * 8 +7)] = 	Color.argb(255, gray7, gray7,	gray7);
			}

			// When width is not a multiple of 8, the leftover pixels come from the high bits of
			// the byte at offset div in the row.
			if (mod != 0) {
				for (int x = 0; x < mod; x++){
					int value = palette[(data[rowStart + div] & bitMasks[x]) == 0 ? 0 : 1] & 0xFF;
					stack_pixels[y * width + (div * 8) + x] = Color.argb(255, value, value, value);
				}
			}
		}

		return stack_pixels;
	}

	@Override
	public byte[] getBytes() {
		byte[] stack_pixels = new byte[width * height];

		for (int y = 0; y < height; ++y) {
			int rowStart = y * (int) Math.ceil(width / 8f);
			// Casting keeps just the low byte of each palette entry.
			byte zero = (byte) palette[0];
			byte one = (byte) palette[1];
			int completeRows = width * y;
			// Where the tail pixels go: the row's start plus the pixels already written from whole
			// bytes, e.g. width 10 and y 1 give 10 + 8 = 18.
			int completeRows8 = width * y + (width / 8) * 8;
			
			for (int bytenum = 0; bytenum < width / 8; bytenum++) {

				int rowStartIdx = rowStart + bytenum;
				
				stack_pixels[completeRows + (bytenum * 8)] =  		((data[rowStartIdx] & bitMasks[0]) == 0 ?  zero: one	);
				stack_pixels[completeRows + (bytenum * 8 +1)] = 	((data[rowStartIdx] & bitMasks[1]) == 0 ?  zero: one			);
				stack_pixels[completeRows + (bytenum * 8 +2)] = 	((data[rowStartIdx] & bitMasks[2]) == 0 ?  zero: one			);
				stack_pixels[completeRows + (bytenum * 8 +3)] =  	((data[rowStartIdx] & bitMasks[3]) == 0 ?  zero: one	);
				stack_pixels[completeRows + (bytenum * 8 +4)] = 	((data[rowStartIdx] & bitMasks[4]) == 0 ?  zero: one	);
				stack_pixels[completeRows + (bytenum * 8 +5)] = 	((data[rowStartIdx] & bitMasks[5]) == 0 ?  zero: one);
				stack_pixels[completeRows + (bytenum * 8 +6)] = 	((data[rowStartIdx] & bitMasks[6]) == 0 ?  zero: one);
				stack_pixels[completeRows + (bytenum * 8 +7)] = 	((data[rowStartIdx] & bitMasks[7]) == 0 ?  zero: one);
			
			}

			int remainder = width % 8;
			if (remainder != 0) {
				for (int x = 0; x < remainder; x++)
					stack_pixels[completeRows8 + x] = (byte) palette[(data[rowStart + width / 8] & bitMasks[x]) == 0 ? 0 : 1];
			}
		}

		return stack_pixels;
	}


}
