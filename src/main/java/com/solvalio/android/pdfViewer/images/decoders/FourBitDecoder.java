/*
 * Unpacks 4-bit samples, two per byte with the high nibble first, with components interleaved per
 * pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class FourBitDecoder extends BitDepthDecoder {
	private static final int[] shifts = new int[] { 4, 0 };
	private int componentCount;
	
	public FourBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
		componentCount = components;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// row is the byte index and col the nibble index (0 high, 1 low) of the first sample for
		// startPos. For example, 3 components at startPos 3 is sample 9, which is byte 4, low
		// nibble.
		int row = componentCount * startPos / 2;
		int col = componentCount * startPos % 2;
		for (int x = startPos; x < endPos; x++) {
			for (int comp = 0; comp < componentCount; comp++) {
				rows[comp][x] = (rowByte[row] >> shifts[col]) & 0xF;
				col = (col + 1) % 2;
				if (col == 0) {
					row++;
				}
			}
		}
	}
}
