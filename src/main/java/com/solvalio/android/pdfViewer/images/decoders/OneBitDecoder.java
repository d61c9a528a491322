/*
 * Unpacks 1-bit samples, most significant bit first, with components interleaved per pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class OneBitDecoder extends BitDepthDecoder {
	public OneBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// Walks the whole row from column 0 whatever startPos and endPos are. s is the next bit to
		// read, and bits past the end of the buffer read as 0.
		int t = rowByte[0] & 0xFF;
		int s = 7;
		int n = 1;
		for (int col = 0; col < width; col++) {
			for (int comp = 0; comp < components; comp++) {
				rows[comp][col] = t >> s & 1;
				s--;
				if (s < 0) {
					t = n < rowByte.length ? rowByte[n] & 0xFF : 0;
					n++;
					s = 7;
				}
			}
		}
	}
}
