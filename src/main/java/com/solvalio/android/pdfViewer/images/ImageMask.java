/*
 * Draws 1-bit stencil masks in the current paint color instead of through a color space. The
 * constructor reads the size, rejects any BitsPerComponent other than 1 (a missing entry is
 * allowed) and parses the decode array. For JBIG2 streams it inverts the decode array at once.
 * draw picks a sample source by filter: JBIG2 is fully decoded to bytes first, CCITT goes through
 * CcittImage, and anything else reads the stream directly. All three sources are handed to
 * ImageDrawer with the paint's color. Failures are logged and replaced by the placeholder. draw
 * reads the decode field directly, while getDecode and getMask return null.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.StreamImageData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ImageMask extends BaseImage {
	protected PDFStream dictionary; // Source stream.
	private int width;
	private int height;
	private double[] decode;

    public ImageMask(PDFStream t_dictionary) throws PDFException {
        width = GeometryUtils.toInt(t_dictionary.getResolved(WIDTH));
		height = GeometryUtils.toInt(t_dictionary.getResolved(HEIGHT));
        dictionary = t_dictionary;
	    PdfObject obj = dictionary.getResolved(BITS_PER_COMPONENT);
	    
	    // A missing BitsPerComponent is accepted; only an explicit value other than 1 is rejected.
	    if(obj != null && GeometryUtils.toInt(obj) != 1)
	        throw new PDFException("Invalid image mask: BitsPerComponent");
	    
        decode = parseDecodeArray(dictionary.getResolved(DECODE));
        
        /*
         * If we have a JBIG2 image mask, we need to invert the decode. 
         */
        if (dictionary.hasFilter("JBIG2Decode")) {
        	invertDecode();
        }
    }

    /**
     * Inverts the decode array: uses Jbig2Image.INVERTED_DECODE when none is
     * given, otherwise swaps its two entries.
     */
	private void invertDecode() {
		// parseDecodeArray returns null for [0 1], so a stored non-null decode is not the
		// identity. For example, [1 0] becomes [0 1], and null becomes the shared {1, 0} array.
		if (decode == null) {
			decode = Jbig2Image.INVERTED_DECODE;
		}
		else {
			double tmp = decode[0];
			decode[0] = decode[1];
			decode[1] = tmp;
		}
		
	}
    
    @Override
    public ImageData createSource() throws PDFException {
    	return new StreamImageData(dictionary);
    }
    
	@Override
	public void draw(Canvas t_canvas, Paint t_paint) {
        try {
        	StreamImageData data;
	        double[] decode;
	        
	        /*
	         * JBIG2 masks are decoded to a bitmap first.
	         */
	        if (dictionary.hasFilter("JBIG2Decode")) {
	        	// Decodes the JBIG2 pages to a byte buffer and reads it as raw samples at the
	        	// image's width and height.
	        	byte[] data1 = Jbig2Image.decodePages(dictionary).getBytes();
	        	DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data1));

	        	data = new StreamImageData(stream, width, height);
	        	decode = this.decode;
	        }
	        else if (dictionary.hasFilter("CCITTFaxDecode")) {
	        	// CCITT decoding is delegated to CcittImage, whose source must be a
	        	// StreamImageData for this cast to hold.
	        	data = (StreamImageData) new CcittImage(dictionary, null).createSource();
	        	decode = this.decode;
	        }
	        else {
	        	data = new StreamImageData(dictionary);
	        	decode = this.decode;
	        }
	        
			// The paint's current color is the color drawn wherever the mask lets paint through.
			ImageDrawer.draw(data, decode, t_paint.getColor(), t_canvas);
      	} catch (Throwable t) {
    		ErrorLogger.log(t);
    		ErrorLogger.addError(t, "Error creating image: ");
    		// If drawing the placeholder also fails, the error is logged and the placeholder is
    		// tried once more; a failure on that attempt propagates out of draw.
    		try {
        		drawPlaceholder(t_canvas);
    		} catch (Throwable t1) {
    			ErrorLogger.log(t1);
                ErrorLogger.addError(t1, "Error creating image: ");
                
                drawPlaceholder(t_canvas);
    		}
		}
    }

	@Override
	public SoftMask getMask() {
		return null;
	}

	@Override
	public double[] getDecode() {
		// Returns null; draw uses the decode field itself.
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
