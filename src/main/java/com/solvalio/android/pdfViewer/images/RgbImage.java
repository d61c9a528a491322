/*
 * Wraps a DeviceRGB image stream by handing StreamImage the stream, its mask and the shared RGB
 * colour space; it adds nothing else.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;

/** An image of DeviceRGB samples. */
public class RgbImage extends StreamImage {
	public RgbImage(PDFStream image, SoftMask mask) throws PDFException {
		super(image, RgbColorSpace.getInstance(), mask);
	}
}
