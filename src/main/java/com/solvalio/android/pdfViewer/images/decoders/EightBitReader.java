/*
 * Reads single-component 8-bit rows, one byte per pixel, either in sequence through readRow or for
 * a column range through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class EightBitReader extends ImageDecoder {
	private byte[] rowBuffer;
	
	public EightBitReader(PDFStream imageStream) throws PDFException {
		super(imageStream);
		rowBuffer = new byte[width];
	}

	public EightBitReader(DataInputStream stream, int width, int height, int bitsPerComponent) {
		super(stream, width, height, bitsPerComponent);
		rowBuffer = new byte[width];
	}

	@Override
	public synchronized int readRow(int[] pixelvalues, int n) throws IOException {
		// After height rows, calls read nothing and return -1. Otherwise the value returned is the
		// zero-based index of the row just read.
		if (rowsRead < height) {
			StreamUtils.readFully(input, rowBuffer);
			for (int i = 0; i < width; i++) {
				// pixelvalues must have room from n through n+width-1.
				pixelvalues[n] = rowBuffer[i] & 0xFF;
				n++;
			}
			return rowsRead++;
		}
		return -1;
	}

	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		for (int col = startPos; col < endPos; col++) {
			rows[0][col] = rowByte[col] & 0xFF;
		}
	}
}
