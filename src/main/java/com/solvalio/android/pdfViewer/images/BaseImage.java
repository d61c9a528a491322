/*
 * Draws PDF image XObjects onto an Android Canvas and holds the behavior shared by the concrete
 * image types. The static drawImage checks optional-content visibility, reads the size and color
 * space, and maps the image into the unit square. It then sends DCT and JBIG2 streams to their own
 * classes and all other streams to RowPainter with a decoder picked by ImageData. Subclasses
 * supply the source, mask, decode array, color space and size that the instance draw method passes
 * to RowPainter. Any failure in that method draws a red placeholder instead.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.OptionalContentGate;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;

public abstract class BaseImage {
	protected static final String DECODE = "decode";
	protected static final String FILTER = "filter";
	protected static final String WIDTH = "width";
	protected static final String DCT_DECODE = "dctdecode";
	protected static final String COLOR_SPACE = "colorspace";
	protected static final String BITS_PER_COMPONENT = "bitspercomponent";
	protected static final String DEVICE_RGB = "devicergb";
	protected static final String DECODE_PARMS = "DecodeParms";
	protected static final String HEIGHT = "height";

	/**
	 * Visibility gate for this image; null means the image is always visible.
	 */
	private OptionalContentGate optionalContent;

	public static void drawImage(PDFStream imageStream, PageResources t_resources, GraphicsState gs, Canvas t_canvas,
			Paint t_paint) throws PDFException {
		/*
		 * Skip the image when its optional content is not visible.
		 */
		PdfDictionary ocg = (PdfDictionary) imageStream.getResolvedExact("OC");
		// Returns before the canvas is saved or changed, so a hidden image leaves no state behind.
		if (ocg != null) {
			OptionalContentGate vstate = new OptionalContentGate(ocg, gs.getLayerManager());
			if (!vstate.isVisible()) {
				return;
			}
		}

		int width = GeometryUtils.toInt(imageStream.getResolved("Width"));
		int height = GeometryUtils.toInt(imageStream.getResolved("Height"));
		
		// Invalid image, can't draw something that is 0.
		if (!(width > 0 && height > 0)) {
			return;
		}

		// Uses the factory default unless the stream names a ColorSpace.
		ColorSpace cspace = ColorSpaceFactory.defaultColorSpace();
		PdfObject obj = imageStream.getResolved("ColorSpace");
		if (obj != null) {
			cspace = gs.getColorSpaceFactory().create(obj, t_resources, gs);
		}
		
		// The transform concatenated below is undone in the finally block even when decoding
		// throws.
		int save = t_canvas.save();
		try {
		Matrix m = new Matrix();
		// Together with the translate, this maps pixel (x, y) to (x/width, 1 - y/height), so row 0
		// sits at the top of the unit square. For example, with a 100x50 image, pixel (50, 0) maps
		// to (0.5, 1).
		m.preScale(1f/width, -1f/height);
		m.preTranslate(0, -height);
		t_canvas.concat(m);

		SoftMask softmask = null;
		
		// A Mask entry takes precedence over SMask; the boolean passed is false for Mask and true
		// for SMask.
		if (imageStream.getResolved("mask") != null)
			softmask = new SoftMask(imageStream, false, cspace);
		else if (imageStream.getResolved("smask") != null)
			softmask = new SoftMask(imageStream, true, cspace);
		
		// DCT and JBIG2 streams are decoded by their own classes, so the decode array parsed below
		// is used only for the generic path.
		if (imageStream.hasFilter("DCTDecode") || imageStream.hasFilter("DCT")) {
			new JpegImage(imageStream, cspace, null).draw(t_canvas, t_paint);
		}
		else if (imageStream.hasFilter("JBIG2Decode")) {
			new Jbig2Image(imageStream).draw(t_canvas, t_paint);
		}
		else {
			double[] decode = parseDecodeArray(imageStream.getResolved(DECODE));

			RowPainter.paintImage(ImageData.selectDecoder(imageStream, cspace.getComponentCount()), softmask, cspace, decode,
					t_canvas, t_paint);
		} 
		
		} finally {
			t_canvas.restoreToCount(save);
		}
	}
	
	/**
	 * Returns null when obj is not an array, or when every [min max] pair is [0 1], because that
	 * decode is an identity. For example, [0 1 0 1] gives null, while [1 0] is returned as parsed.
	 * An empty array also yields null.
	 */
	protected static double[] parseDecodeArray(PdfObject obj) throws PDFException {
		double[] decode = null;
		if (obj != null && obj instanceof PdfArray) {
			PdfArray an = (PdfArray) obj;
			decode = new double[an.size()];
			for (int i = 0; i < an.size(); i++)
				decode[i] = GeometryUtils.toDouble(an.resolveElement(i));

			// Checks pairs only, so a trailing odd element is not examined.
			for (int i = 0; i < decode.length / 2; i++) {
				if (decode[i * 2] != 0 || decode[i * 2 + 1] != 1) {
					return decode;
				}
			}
			return null; // [0 1] [0 1] is same as null.
		}
		return decode;
	}



    protected int toUnsigned(byte t_byte) {
        // Masks off sign extension; for example, byte -1 becomes 255.
        return t_byte & 0xFF;
    }

    /**
     * Returns the clip bounds of the canvas, widened by one pixel on each
     * side and limited to the image size.
     */
	protected Rect getClipRect(Canvas t_canvas, int t_imageWidth, int t_imageHeight) {
		// For example, a clip of (0,0,100,100) on an 80x60 image becomes (0,0,80,60), because top
		// and left are clamped at 0 and right and bottom at the image size.
		Rect clip = t_canvas.getClipBounds();

		clip.top--;
		clip.top = clip.top < 0 ? 0 : clip.top;
		clip.bottom++;
		clip.bottom = clip.bottom <= t_imageHeight ? clip.bottom : t_imageHeight;
		clip.left--;
		clip.left = clip.left >= 0 ? clip.left : 0;
		clip.right++;
		clip.right = clip.right <= t_imageWidth ? clip.right : t_imageWidth;

		return clip;
	}
	
	/**
	 * Creates a fresh sample source for each draw.
	 */
	public abstract ImageData createSource() throws PDFException;

	/**
	 * Draw a placeholder when an image cannot be drawn.
	 */
	public void drawPlaceholder(Canvas t_canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);
		
		// Sized from getWidth and getHeight, so the cross spans the image's own pixel space.
		t_canvas.drawRect(new Rect(5, 5, getWidth() - 10, getHeight() - 10), paint);
		t_canvas.drawLine(0, 0, (float)getWidth(), getHeight(), paint);
		t_canvas.drawLine(0, getHeight(), (float)getWidth(), 0, paint);
	}
	
	public abstract SoftMask getMask();
	
	public abstract double[] getDecode();
	
	public abstract ColorSpace getColorSpace();

	public abstract int getWidth();
	public abstract int getHeight();
	
	/**
	 * Paints through RowPainter using the values the subclass supplies.
	 */
	public void draw(Canvas t_canvas, Paint t_paint) {
		try {
			RowPainter.paintImage(createSource(), getMask(), getColorSpace(), getDecode(), t_canvas, t_paint);
		}
		catch (Throwable t) {
			drawPlaceholder(t_canvas);
		}
		
	}
	
	public void setOptionalContent(OptionalContentGate t_optionalContent) {
		optionalContent = t_optionalContent;
	}

	public boolean isVisible() {
		return (optionalContent == null || optionalContent.isVisible());
	}
	
	public OptionalContentGate getOptionalContent() {
		return optionalContent;
	}
}
