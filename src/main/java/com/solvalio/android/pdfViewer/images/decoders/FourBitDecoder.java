package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class FourBitDecoder extends BitDepthDecoder {
	private static final int[] shifts = new int[] { 4, 0 };
	private int components3;
	
	public FourBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
		components3 = components;
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		int row = components3 * startPos / 2;
		int col = components3 * startPos % 2;
		for (int x = startPos; x < endPos; x++) {
			for (int comp = 0; comp < components3; comp++) {
				rows[comp][x] = (rowByte[row] >> shifts[col]) & 0xF;
				col = (col + 1) % 2;
				if (col == 0) {
					row++;
				}
			}
		}
	}
}
