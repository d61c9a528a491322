/*
 * Chooses a multi-component row unpacker from the stream's bits per component. Each subclass turns
 * one packed row, with components interleaved per pixel, into per-component integer arrays for
 * ImageData.paintRows.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;

public abstract class BitDepthDecoder extends ImageData {
	protected BitDepthDecoder(PDFStream stream, int components) throws PDFException {
		super(stream, components);
	}
	
	public static ImageData selectDecoder(PDFStream stream, int componentCount) throws PDFException {
		int bits = GeometryUtils.toInt(stream.getResolved("BitsPerComponent")); //$NON-NLS-1$
		switch (bits) {
		case 8:
			return new EightBitDecoder(stream, componentCount);
		case 16:
			return new SixteenBitDecoder(stream, componentCount);
		case 4:
			return new FourBitDecoder(stream, componentCount);
		case 2:
			return new TwoBitDecoder(stream, componentCount);
		case 1:
			return new OneBitDecoder(stream, componentCount);
		}

		// Only depths 1, 2, 4, 8 and 16 reach a decoder. Any other value ends here with a
		// PDFException before a decoder is built.
		throw new PDFException("Invalid image bits: " + bits); //$NON-NLS-1$
	}
}
