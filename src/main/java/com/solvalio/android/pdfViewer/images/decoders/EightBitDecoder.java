package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class EightBitDecoder extends BitDepthDecoder {
	private int components2;
	
	public EightBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
		components2 = components;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		for (int col = startPos; col < endPos; col++) {
			for (int comp = 0; comp < components2; comp++) {
				rows[comp][col] = rowByte[components2 * col + comp] & 0xFF;
			}
		}
	}
}
