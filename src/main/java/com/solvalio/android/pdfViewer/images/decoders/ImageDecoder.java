/*
 * Base of single-component readers. Built from a stream, the component count is 1. readRow decodes
 * the next whole row into int samples in a flat array. createReader maps bit depth to the matching
 * reader, with 1-bit data going to StreamImageData.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ImageDecoder extends ImageData {
	protected ImageDecoder(PDFStream stream) throws PDFException {
		super(stream, 1);
	}

	protected ImageDecoder(DataInputStream stream, int width, int height, int bitsPerComponent) {
		super(stream, width, height, bitsPerComponent, 1);
	}

	/**
	 * The only constructor here that accepts a component count other than 1.
	 */
	protected ImageDecoder(DataInputStream stream, int width, int height, int bitsPerComponent, int components) {
		super(stream, width, height, bitsPerComponent, components);
	}

	/**
	 * Return a single-component reader for the bit depth of the requested stream. 
	 */
	public static ImageDecoder createReader(PDFStream stream) throws PDFException {
		int bits = GeometryUtils.toInt(stream.getResolved("BitsPerComponent")); //$NON-NLS-1$
		switch (bits) {
		case 8:
			return new EightBitReader(stream);
		case 16:
			return new SixteenBitReader(stream);
		case 4:
			return new FourBitReader(stream);
		case 2:
			return new TwoBitReader(stream);
		case 1:
			return new StreamImageData(stream);
		}
		
		throw new PDFException("Invalid image bits: " + bits); //$NON-NLS-1$
	}

	/**
	 * As the subclasses implement it, writes width samples from index n and returns the row index,
	 * or -1 once all height rows are read.
	 */
	public abstract int readRow(int[] pixelvalues, int n) throws IOException;
}
