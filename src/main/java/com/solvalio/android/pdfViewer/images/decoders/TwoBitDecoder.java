/*
 * Unpacks 2-bit samples, four per byte from the high bits down, with components interleaved per
 * pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class TwoBitDecoder extends BitDepthDecoder {
	public TwoBitDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
	}
	
	@Override
	protected void unpackRow(byte[] rowByte, int[][] rows, int startPos, int endPos) {
		// Walks the whole row from column 0 whatever startPos and endPos are. s is the shift for
		// the next sample (6, 4, 2, 0), and bytes past the end of the buffer read as 0.
		int t = rowByte[0] & 0xFF;
		int s = 6;
		int n = 1;
		for (int col = 0; col < width; col++) {
			for (int comp = 0; comp < components; comp++) {
				rows[comp][col] = t >> s & 3;
				s -= 2;
				if (s < 0) {
					t = n < rowByte.length ? rowByte[n] & 0xFF : 0;
					n++;
					s = 6;
				}
			}
		}
	}
}
