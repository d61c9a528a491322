/*
 * Reads single-component 4-bit rows, two pixels per byte with the left pixel in the high nibble,
 * either in sequence through readRow or as a whole row through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class FourBitReader extends ImageDecoder {
	private byte[] rowBuffer;
	
	public FourBitReader(PDFStream imageStream) throws PDFException {
		super(imageStream);
		// Rounds up so an odd width still has a byte for its last nibble; width 5 gives 3 bytes.
		rowBuffer = new byte[(width + 1) / 2];
	}

	public FourBitReader(DataInputStream stream, int width, int height, int bitsPerComponent) {
		super(stream, width, height, bitsPerComponent);
		rowBuffer = new byte[(width + 1) / 2];
	}

	@Override
	public synchronized int readRow(int[] pixelvalues, int n) throws IOException {
		if (rowsRead < height) {
			StreamUtils.readFully(input, rowBuffer);
			for (int i = 0; i < rowBuffer.length; i++) {
				pixelvalues[n++] = (rowBuffer[i] & 0xF0) >> 4;
				// With an odd width, the low nibble of the final byte is padding and is skipped,
				// so exactly width values are written.
				if (2 * i + 1 < width) pixelvalues[n++] = rowBuffer[i] & 0xF;
			}
			return rowsRead++;
		}
		return -1;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// Fills the row from column 0 without using startPos or endPos. With an odd
		// rows[0].length, the last value is the high nibble of byte width/2.
		int max = width / 2;
		int col = 0;
		for (int i = 0; i < max; i++, col += 2) {
			rows[0][col] = (rowByte[i] >> 4) & 0xF;
			rows[0][col + 1] = rowByte[i] & 0xF; 
		}
		
		if (rows[0].length % 2 != 0) {
			rows[0][col] = (rowByte[max] >> 4) & 0xF;				
		}
	}
}
