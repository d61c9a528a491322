/*
 * Unpacks big-endian 16-bit samples with components interleaved per pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class SixteenBitDecoder extends BitDepthDecoder {
	public SixteenBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		for (int col = startPos; col < endPos; col++) {
			// Each pixel takes 2*components bytes. For example, with 3 components, col 2 starts at
			// byte 12, and each sample is high<<8 plus low, 0..65535.
			int pos = components * 2 * col;
			for (int comp = 0; comp < components; comp++) {
				rows[comp][col] = ((rowByte[pos + 2*comp] & 0xFF) << 8) + (rowByte[pos + 2*comp + 1] & 0xFF);
			}
		}
	}
}
