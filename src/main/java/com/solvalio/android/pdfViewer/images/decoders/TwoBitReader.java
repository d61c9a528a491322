/*
 * Reads single-component 2-bit rows, four pixels per byte with the leftmost pixel in the top two
 * bits, either in sequence through readRow or as a whole row through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class TwoBitReader extends ImageDecoder {
	private byte[] rowBuffer;
	
	public TwoBitReader(PDFStream imageStream) throws PDFException {
		super(imageStream);
		// Rounds up to whole bytes; width 6 gives 2.
		rowBuffer = new byte[(width + 3) / 4];
	}
	
	public TwoBitReader(DataInputStream stream, int width, int height, int bitsPerComponent) {
		super(stream, width, height, bitsPerComponent);
		rowBuffer = new byte[(width + 3) / 4];
	}

	@Override
	public synchronized int readRow(int[] pixelvalues, int n) throws IOException {
		if (rowsRead < height) {
			StreamUtils.readFully(input, rowBuffer);
			for (int i = 0; i < width; i++) {
				// Pixel i is in byte i>>2 at shift 6-2*(i&3); pixel 5 is byte 1, shift 4. The & 3
				// removes any sign-extended bits.
				pixelvalues[n++] = (rowBuffer[i >> 2] >> (6 - 2 * (i & 3))) & 3;
			}
			return rowsRead++;
		}
		return -1;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// Full bytes first. The rows[0].length % 4 leftover pixels come from byte width/4 at
		// shifts 6, 4 and 2.
		int max = width / 4;
		int col = 0;
		for (int i = 0; i < max; i++) {
			rows[0][col] = (rowByte[i] >> 6) & 3;
			rows[0][col + 1] = (rowByte[i] >> 4) & 3;
			rows[0][col + 2] = (rowByte[i] >> 2) & 3;
			rows[0][col + 3] = (rowByte[i]) & 3;
			col += 4;
		}
		
		int remColumns = rows[0].length % 4;

		if (remColumns != 0) {
			int s = 6;
			for (int i = 0; i < remColumns; i++) {
				rows[0][col + i] = (rowByte[max] >> s) & 3;
				s -= 2;
			}
		}
	}
}
