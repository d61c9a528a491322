/*
 * Handles single-component 1-bit images, each row packed into whole bytes with the leftmost pixel
 * in the most significant bit. readRow decodes the next row into 0/1 values in a flat array and
 * counts the rows read. unpackRow decodes one packed row from column 0 for paintRows.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class StreamImageData extends ImageDecoder {
	/**
	 * Masks pick bit 7 down to bit 0, which are pixels 0 to 7 of a byte.
	 */
	private static final int[] bitMasks = { 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };
	private byte[] rowBuffer;
	
	public StreamImageData(PDFStream imageStream) throws PDFException {
		super(imageStream);
		// Set to 1 so that paintRows sizes each row at one bit per pixel.
		this.bitsPerComponent = 1;
		// Rounds up to whole bytes; width 10 needs 2 bytes.
		rowBuffer = new byte[(width + 7) / 8];
	}

	public StreamImageData(DataInputStream stream, int width, int height) {
		super(stream, width, height, 1);
		this.bitsPerComponent = 1;
		rowBuffer = new byte[(width + 7) / 8];
	}

	@Override
	public synchronized int readRow(int[] pixelvalues, int n) throws IOException {
		if (rowsRead < height) {
			StreamUtils.readFully(input, rowBuffer);
			int j = 0;
			int i = 0;
			// Full bytes first: the loop runs while eight more pixels fit. Width 10 runs it once
			// and leaves i at 1.
			while (j + 7 < width) {
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[0]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[1]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[2]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[3]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[4]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[5]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[6]) == 0 ? 0 : 1;
				pixelvalues[n++] = (rowBuffer[i] & bitMasks[7]) == 0 ? 0 : 1;
				j += 8;
				i++;
			}

			// The width % 8 leftover pixels come from the high bits of byte i. Width 10 takes 2
			// pixels from the top bits of byte 1.
			j = width % 8;

			if (j != 0) {
				for (int k = 0; k < j; k++) {
					pixelvalues[n++] = (rowBuffer[i] & bitMasks[k]) == 0 ? 0 : 1;
				}
			}
			return rowsRead++;
		}
		return -1;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// Fills the row from column 0 without using startPos or endPos. The partial byte's pixel
		// count comes from rows[0].length, which paintRows sets to width.
		int max = width / 8;
		int col = 0;
		for (int i = 0; i < max; i++) {
			rows[0][col] = (rowByte[i] >> 7) & 1;
			rows[0][col + 1] = (rowByte[i] >> 6) & 1; 
			rows[0][col + 2] = (rowByte[i] >> 5) & 1; 
			rows[0][col + 3] = (rowByte[i] >> 4) & 1; 
			rows[0][col + 4] = (rowByte[i] >> 3) & 1; 
			rows[0][col + 5] = (rowByte[i] >> 2) & 1; 
			rows[0][col + 6] = (rowByte[i] >> 1) & 1; 
			rows[0][col + 7] = (rowByte[i]) & 1;
			col += 8;
		}
		
		int remColumns = rows[0].length % 8;
		
		if (remColumns != 0) {
			for (int i = 0; i < remColumns; i++) {
				// Pixel i of the partial byte is bit 7-i, the same leftmost-first order.
				rows[0][col + i] = (rowByte[max] >> (7-i)) & 1;
			}
		}
	}
}
