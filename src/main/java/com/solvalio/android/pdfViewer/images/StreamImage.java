package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.BitDepthDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;

public class StreamImage extends BaseImage {
	/**
	 * The image width from the PDF image dictionary
	 */
	private int width = 0;
	
	/**
	 * The image height from the PDF image dictionary
	 */
	private int height = 0;
	
	
	private int colorComponents;

	/**
	 * The color space of the image
	 */
	private ColorSpace colorSpace;
	
	/**
	 * The stream dictionary object from the PDF
	 */
	private PDFStream dictionary;
	
	/**
	 * The image alpha source, if any.
	 */
	private SoftMask source;
	
	private double[] decode; 

	public StreamImage(PDFStream pdfdict, ColorSpace cspace, SoftMask source) throws PDFException {
		super();
		width = GeometryUtils.toInt(pdfdict.getResolved("width"));
		height = GeometryUtils.toInt(pdfdict.getResolved("height"));
		colorComponents = cspace.getComponentCount();
		colorSpace = cspace;
		dictionary = pdfdict;
		this.source = source;
		this.decode = parseDecodeArray(pdfdict.getResolved("decode"));
	}
	
	@Override
	public ImageData createSource() throws PDFException {
		return BitDepthDecoder.selectDecoder(dictionary, colorComponents);
	}

	@Override
	public SoftMask getMask() {
		return source;
	}

	/**
	 * @return the decode array used to remap samples to colors
	 */
	@Override
	public double[] getDecode() {
		return decode;
	}

	/**
	 * @return the color space of this image
	 */
	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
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
