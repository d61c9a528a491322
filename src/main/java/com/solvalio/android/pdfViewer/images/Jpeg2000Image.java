package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.nativ.JPEG2000Decoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;

/**
 * Image stream that has a JPEG2000 Filter. 
 */
public class Jpeg2000Image extends BaseImage {
	/**
	 * The image width from the PDF image dictionary 
	 */
	private int width = 0;

	/**
	 * The image height from the PDF image dictionary 
	 */
	private int height = 0;

	/**
	 * Color lookup table for Indexed colors 
	 */
	private int[] lookup;

	/**
	 * The stream dictionary object from the PDF 
	 */
	private PDFStream dictionary;
	
	/**
	 * The image alpha source, if any.
	 */
	private SoftMask source;
	
	/** Whether the native JPEG2000 decoder can be used. */
	private boolean nativeReady;

	public Jpeg2000Image(PDFStream pdfdict, ColorSpace cspace, SoftMask source) throws PDFException {
		width  = GeometryUtils.toInt(pdfdict.getResolved("width"));
		height = GeometryUtils.toInt(pdfdict.getResolved("height"));
		dictionary = pdfdict;
		this.source = source;
		
		if (cspace instanceof IndexedColorSpace) {
			lookup = ((IndexedColorSpace) cspace).getLookup();
		}
		nativeReady = JPEG2000Decoder.isNativeAvailable();
	}

	@Override
	public ImageData createSource() throws PDFException {
		return null;
	}

	private void drawFallback(Canvas canvas) {
		drawPlaceholder(canvas);
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			if (nativeReady) {
				try {
					boolean antialias = paint.isAntiAlias();
					paint.setAntiAlias(false);
					try {
						decodeAndPaint(canvas, paint);
					} finally {
						paint.setAntiAlias(antialias);
					}
				} catch (Throwable t) {
					// The native decoder failed: draw the placeholder and
					// stop using the native decoder for this image.
					nativeReady = false;
					drawPlaceholder(canvas);
				}
			} else {
				drawFallback(canvas);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			ErrorLogger.logError(t);
			ErrorLogger.addError(t, "Error creating image: "); //$NON-NLS-1$
			drawPlaceholder(canvas);
		}
	}

	/**
	 * Decodes the JPEG2000 data with the native decoder and paints it within
	 * the clip area. Paints the placeholder image if decoding fails.
	 */
	private void decodeAndPaint(Canvas canvas, Paint paint) throws PDFException {
		Rect cliprect = getClipRect(canvas, width, height);
		if (cliprect.width() <= 0 || cliprect.height() <= 0) {
			return; // nothing visible to paint
		}
		byte[] data = dictionary.getBytes();
		int status = JPEG2000Decoder.decodeAndPaintBA(data, canvas, cliprect.left, cliprect.top, cliprect.right,
				cliprect.bottom, paint, lookup);
		if (status != 0) {
			// Error painting image.
			drawPlaceholder(canvas);
		}
	}
	
	@Override
	public SoftMask getMask() {
		return source;
	}
	
	@Override
	public double[] getDecode() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return null;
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
