/*
 * Reads single-component 16-bit rows stored as big-endian byte pairs, either in sequence through
 * readRow or for a column range through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class SixteenBitReader extends ImageDecoder {
	private byte[] rowBuffer;
	
	public SixteenBitReader(PDFStream imageStream) throws PDFException {
		super(imageStream);
		// Two bytes per pixel.
		rowBuffer = new byte[width * 2];
	}

	public SixteenBitReader(DataInputStream stream, int width, int height, int bitsPerComponent) {
		super(stream, width, height, bitsPerComponent);
		rowBuffer = new byte[width * 2];
	}

	@Override
	public synchronized int readRow(int[] pixelvalues, int n) throws IOException {
		// Returns -1 once all height rows are read; otherwise the zero-based index of this row.
		if (rowsRead < height) {
			StreamUtils.readFully(input, rowBuffer);
			int j = 0;
			while (j < width * 2) {
				// For example, bytes 0x12 0x34 give 0x1234 = 4660; masking each byte with 0xFF
				// stops sign extension.
				pixelvalues[n] = ((rowBuffer[j] & 0xFF) << 8) + (rowBuffer[j + 1] & 0xFF);					
				j += 2;
				n++;
			}
			return rowsRead++;
		}
		return -1;	
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		for (int col = startPos; col < endPos; col++) {
			rows[0][col] = ((rowByte[2*col] & 0xFF) << 8) + (rowByte[2*col + 1] & 0xFF);
		}
	}
}
