package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;

/**
 * A CCITTFaxDecode image. The library has no CCITT Group 3/4 decoder, so createSource fails
 * and the image is drawn as the placeholder.
 */
public class CcittImage extends BaseImage {
	private final int width, height;
	private final SoftMask mask;

	public CcittImage(PDFStream image, SoftMask mask) throws PDFException {
		width = GeometryUtils.toInt(image.getResolved("Width"));
		height = GeometryUtils.toInt(image.getResolved("Height"));
		this.mask = mask;
	}

	@Override
	public ImageData createSource() throws PDFException {
		throw new PDFException("CCITTFaxDecode images are not decoded");
	}

	@Override
	public SoftMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecode() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
