package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;
import com.solvalio.android.drawing.DrawingUtil;

/**
 * Renders rows of image components to a canvas through a color space,
 * applying an optional alpha mask.
 */
public class RowPainter implements ImageRenderer {

	/**
	 * Color space to paint the image with.
	 */
	private ColorSpace colorSpace;

	/**
	 * Alpha source to populate with the image alpha mask.
	 */
	private PixelWriter alphaSource;

	/**
	 * Buffer used to contain the current painted row.
	 */
	private int[] pixelBuffer;

	/**
	 * Width of the image stream.
	 */
	private int width;

	/**
	 * Creates a new painter with the given color space and alpha source.
	 * 
	 * @param colorSpace
	 *            colorspace.
	 * @param alphaSource
	 *            alpha source.
	 * @param width
	 *            width of the row.
	 */
	public RowPainter(ColorSpace colorSpace, PixelWriter alphaSource, int width) {
		this.colorSpace = colorSpace;
		this.alphaSource = alphaSource;
		this.pixelBuffer = new int[width];
		this.width = width;
	}

	/**
	 * Creates an ImageRenderer that uses the given bits per component.
	 * 
	 * @param bpc
	 *            bits per component.
	 * @param innerPainter
	 *            the filter painter to use if this stream is not suitable.
	 * @return the renderer.
	 */
	private static ImageRenderer createBitDepthPainter(int bpc, ImageRenderer innerPainter) {
		if (bpc == 1) {
			return new LookupTransform(LookupTransform.binaryTable, innerPainter);
		} else if (bpc == 2) {
			return new LookupTransform(LookupTransform.twoBitTable, innerPainter);
		} else if (bpc == 4) {
			return new LookupTransform(LookupTransform.fourBitTable, innerPainter);
		} else if (bpc == 8) {
			// No filter needed for 8 bits per component.
			return null;
		} else {
			// Something else...downsample to 8 bits.
			return new DownscaleTransform(innerPainter);
		}
	}

	/**
	 * Creates a decode painter that uses the given decode array.
	 * 
	 * @param decodeArray
	 *            decode array.
	 * @param effectiveBpc
	 *            BPC of the decode stream.
	 * @param innerPainter
	 *            the filter to use if this decode array is not suitable.
	 * @return the decode painter.
	 */
	public static ImageRenderer createDecodePainter(double[] decodeArray, int effectiveBpc, ImageRenderer innerPainter) {
		if (decodeArray == null) {
			// No decode array so avoid the filter.
			return createBitDepthPainter(effectiveBpc, innerPainter);
		}

		// Check for default decode array.
		boolean identity = true;

		for (int i = 0; i < decodeArray.length / 2; i++) {
			if (decodeArray[i * 2] != 0 || decodeArray[i * 2 + 1] != 1) {
				identity = false;
				break;
			}
		}

		if (identity) {
			return createBitDepthPainter(effectiveBpc, innerPainter);
		}

		// Check for inverted decode array.
		boolean inverted = true;

		for (int i = 0; i < decodeArray.length / 2; i++) {
			if (decodeArray[i * 2] != 1 || decodeArray[i * 2 + 1] != 0) {
				inverted = false;
				break;
			}
		}

		if (inverted) {
			return createInvertedPainter(effectiveBpc, innerPainter);
		}

		// Must be a generic decode painter.
		int max = (int)Math.pow(2, effectiveBpc) - 1;

		return new DecodeTransform(decodeArray, max, innerPainter);
	}

	/**
	 * Creates an inverting painter for the given bits per component.
	 * 
	 * @param effectiveBpc
	 *            effective bits per component.
	 * @param innerPainter
	 *            painter with which to paint.
	 * @return the inverting painter, or null for 8 bits per component.
	 */
	private static ImageRenderer createInvertedPainter(int effectiveBpc, ImageRenderer innerPainter) {
		if (effectiveBpc == 1) {
			return new LookupTransform(LookupTransform.invertedBinaryTable, innerPainter);
		} else if (effectiveBpc == 2) {
			return new LookupTransform(LookupTransform.invertedTwoBitTable, innerPainter);
		} else if (effectiveBpc == 4) {
			return new LookupTransform(LookupTransform.invertedFourBitTable, innerPainter);
		} else if (effectiveBpc == 8) {
			// No filter necessary.
			return null;
		} else {
			return new InvertTransform(innerPainter);
		}
	}

	/**
	 * Paints the image with the given data using the given graphics object.
	 * 
	 * @param imageData
	 *            image data to paint.
	 * @param softMask
	 *            mask from which to create the alpha source, or null.
	 * @param colorSpace
	 *            color space under which to paint the image.
	 * @param decodeArray
	 *            decode array under which to paint the image.
	 * @param rasterGraphics
	 *            graphics object to paint with.
	 * @throws PDFException
	 */
	public static void paintImage(ImageData imageData, SoftMask softMask, ColorSpace colorSpace, double[] decodeArray, Canvas rasterGraphics, Paint paint)
			throws PDFException {
		// Create alpha source if part of the soft mask.
		PixelWriter alphaSource = null;
		if (softMask != null) {
			alphaSource = softMask.createMaskWriter(imageData.getWidth(), imageData.getHeight());
		}

		// Create painter for drawing rows.
		RowPainter rowPainter = new RowPainter(colorSpace, alphaSource, imageData.getWidth());

		// Create painter for applying the decode array.
		ImageRenderer decodePainter = createDecodePainter(decodeArray, imageData.getBitsPerComponent(), rowPainter);

		// Set the color model depending upon the decode painter available.
		if (decodePainter == null) {
			imageData.paintRows(rowPainter, rasterGraphics, paint);
		} else {
			imageData.paintRows(decodePainter, rasterGraphics, paint);
		}
	}

	@Override
	public RowModel getColorMap() {
		return colorSpace.getRowModel();
	}

	@Override
	public void paintRow(int rowNumber, int[][] rows, Canvas rasterGraphics, Paint paint, RowModel rowModel) {
		// Convert image to ARGB pixel data.
		rowModel.convert(rows, pixelBuffer);

		// If an alpha source is set, add the row of mask information.
		if (alphaSource != null)
			alphaSource.writeRow(rowNumber, rows, pixelBuffer);

		// Paint the row.
		// Note we may actually have transparency now so handle accordingly
		if (DrawingUtil.useSynchronizedDraw()) {
			synchronized (DrawingUtil.drawLock) {
				rasterGraphics.drawBitmap(pixelBuffer, 0, pixelBuffer.length, 0, rowNumber, width, 1, alphaSource != null, paint);
			}
		} else {
			rasterGraphics.drawBitmap(pixelBuffer, 0, pixelBuffer.length, 0, rowNumber, width, 1, alphaSource != null, paint);
		}
	}
}
