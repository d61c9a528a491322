/*
 * Unpacks 8-bit samples whose components are interleaved per pixel, one byte per component.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class EightBitDecoder extends BitDepthDecoder {
	private int componentCount;
	
	public EightBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
		componentCount = components;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		for (int col = startPos; col < endPos; col++) {
			for (int comp = 0; comp < componentCount; comp++) {
				// Pixel col's component comp is byte componentCount*col+comp. For example, with 3
				// components, the second component of pixel 2 is byte 7; & 0xFF keeps it 0..255.
				rows[comp][col] = rowByte[componentCount * col + comp] & 0xFF;
			}
		}
	}
}
