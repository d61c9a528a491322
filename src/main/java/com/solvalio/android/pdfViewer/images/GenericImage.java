package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/** An image of samples in any colour space, converted pixel by pixel through it. */
public class GenericImage extends StreamImage {
	public GenericImage(PDFStream image, ColorSpace colorSpace, SoftMask mask) throws PDFException {
		super(image, colorSpace, mask);
	}
}
