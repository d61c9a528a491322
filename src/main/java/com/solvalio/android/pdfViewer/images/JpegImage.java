/*
 * Paints JPEG-encoded images that come either from a PDF image stream with its color space, soft
 * mask and decode array, or from a raw input stream with a given size. draw first tries the native
 * decoder with anti-aliasing turned off; if that throws, native decoding is switched off for this
 * instance and a platform-decoded bitmap, scaled to the image size, is drawn instead. Native
 * painting is limited to the canvas clip, grown by one pixel on each side and clamped to the image
 * bounds. Which native routine runs depends on whether a decode array, a usable mask writer or a
 * CMYK or Lab color space is present.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.solvalio.android.util.BitmapUtils;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.raster.RasterBitmap;
import com.solvalio.android.pdf.errors.RenderError;
import com.solvalio.android.pdf.nativ.JPEGDecoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.LabColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.CSPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Represents a JPEG image.
 */
public class JpegImage extends BaseImage implements ImageSource {
	private SoftMask softMask;
	private int width;
	private int height;
	private int pixelWidth;
	private int pixelHeight;
	private PDFStream imageDict;
	private ColorSpace colorSpace;
	private double[] decodeArray;
	/**
	 * Stays empty for stream-built images; otherwise holds the DCT filter spelling that is passed
	 * to BitmapUtils.decode in the fallback.
	 */
	private String filterName = "";
	/**
	 * Non-null only for the stream constructor, and its presence selects the stream branch in
	 * paintImage and decodeBitmap.
	 */
	private InputStream inputStream;

	/**
	 * Starts from native availability and is cleared after the first failed native paint, never
	 * set back.
	 */
	private boolean nativeDecoding;

	/**
	 * Creates a PDF JPEG image from the given image dictionary.
	 * 
	 * @param imageDict
	 *            image dictionary.
	 * @param colorSpace
	 *            color space under which to paint the image.
	 * @param softMask
	 *            mask of the image, or null.
	 */
	public JpegImage(PDFStream imageDict, ColorSpace colorSpace, SoftMask softMask) throws PDFException {
		if (imageDict.hasFilter("DCTDecode")) {
			filterName = "DCTDecode";
		} else if (imageDict.hasFilter("DCT")) {
			filterName = "DCT";
		}

		// Width and height from the dictionary also bound clipToImage and set the fallback scale.
		width = GeometryUtils.toInt(imageDict.getResolved("width"));
		height = GeometryUtils.toInt(imageDict.getResolved("height"));
		pixelWidth = width;
		pixelHeight = height;
		
		this.imageDict = imageDict;
		this.softMask = softMask;
		this.colorSpace = colorSpace;
		nativeDecoding = JPEGDecoder.isNativeAvailable();
		// A non-null decode array sends native painting through decodeAndPaintDecode, bypassing
		// the mask and color-space branches.
		decodeArray = parseDecodeArray(imageDict.getResolved("decode"));
	}

	public JpegImage(InputStream inputstream,int width, int height) throws PDFException {
		// kept from its start, so that each draw, and the fallback after a failed native decode, reads it whole
		inputStream = new BufferedInputStream(inputstream);
		inputStream.mark(Integer.MAX_VALUE);
		this.width = width;
		this.height = height;
		pixelWidth = this.width;
		pixelHeight = this.height;
		
		nativeDecoding = JPEGDecoder.isNativeAvailable();
	}

	private int paintJpeg(Canvas canvas, Paint paint) throws PDFException {

		// Bounds are in image pixel space; an empty result skips painting and returns 0.
		Rect clipBounds = clipToImage(canvas);

		// Image visible in the scene.
		if (clipBounds.width() > 0 && clipBounds.height() > 0) {
			InputStream data;

			if (!GeometryUtils.isBlank((Object) filterName)) {
				data = imageDict.getInputStream();
			} else {
				data = imageDict.getInputStream();
			}

			// Use default decode.
			if (decodeArray == null) {
				// Paint as RGB.
				if (softMask == null) {
					// CMYK and Lab images are painted through their color space.
					if (colorSpace instanceof CmykColorSpace || colorSpace instanceof LabColorSpace)  {
						
						
						// CSPainter converts rows through the color space, so it needs the image
						// width to size its rows.
						return JPEGDecoder.decodeAndPaintRaster(data,
								new CSPainter(canvas, paint, colorSpace, width), clipBounds.left, clipBounds.top, clipBounds.right, 
								clipBounds.bottom);
						
					} else {
						return JPEGDecoder.decodeAndPaintRGB(data,
								new RGBPainter(canvas, paint), clipBounds.left, clipBounds.top, clipBounds.right, 
								clipBounds.bottom);
					}
				} // Paint as RGB with soft mask.
				else {
					// A new mask writer covering the whole image is created on every paint.
					PixelWriter maskWriter = softMask.createMaskWriter(width, height);

					// A null writer or a color-key writer falls back to plain RGB painting, so a
					// color key mask is not applied on the native path.
					if (maskWriter != null && !(maskWriter instanceof ColorKeyMaskSource))
						return JPEGDecoder.decodeAndPaintAlpha(data,
								new ARGBPainter(canvas, paint, maskWriter), clipBounds.left, clipBounds.top, clipBounds.right,
								clipBounds.bottom);
					else
						return JPEGDecoder.decodeAndPaintRGB(data,
								new RGBPainter(canvas, paint), clipBounds.left, clipBounds.top, clipBounds.right,
								clipBounds.bottom);
				}
			} // Decode with decode array.
			else {
				return JPEGDecoder.decodeAndPaintDecode(data, decodeArray,
						canvas, clipBounds.left, clipBounds.top, clipBounds.right,
						clipBounds.bottom, paint);
			}
		}

		return 0;

	}

	private int paintFromStream(Canvas canvas, Paint paint) throws PDFException
	{
		// The stream path always paints as plain RGB; it has no mask, decode array or color space
		// to apply.
		Rect clipBounds = clipToImage(canvas);

		// Image visible in the scene.
		if (clipBounds.width() > 0 && clipBounds.height() > 0) {
			//The input stream is a JPEG
			return JPEGDecoder.decodeAndPaintRGB(inputStream, new RGBPainter(canvas, paint),clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);

		}

		return 0;

	}

	private int paintImage(Canvas canvas, Paint paint) throws PDFException {

		int result =0;
		// The source is chosen by which constructor ran: a raw stream if set, otherwise the image
		// dictionary.
		if (inputStream != null)
			result = paintFromStream(canvas, paint);
		else
			result = paintJpeg(canvas, paint);
		
		return result;

	}
	
	/**
	 * Decodes a whole bitmap and scales it to the image size; for example a 100 by 50 image
	 * decoded as 200 by 100 draws at scale 0.5, 0.5.
	 */
	private void paintFallback(Canvas canvas, Paint paint) throws PDFException {
		Bitmap b = decodeBitmap();

		if (b == null) {
			ErrorLogger.addError(new RenderError("Unsupported JPEG Image"), "Error drawing image: ");
			if (imageDict != null) {
				// Only dictionary-based images have a reference to log; stream-based ones log just
				// the error.
				Log.e("ImageJPEG", "Unsupported JPEG Image: " + imageDict.asReference());
			}
			drawPlaceholder(canvas);
		} else {
			float xScale = (float)width / (float)b.getWidth();
			float yScale = (float)height / (float)b.getHeight();
			
			canvas.save();
			canvas.scale(xScale, yScale);
			canvas.drawBitmap(b, 0, 0, paint);
			canvas.restore();
			// The bitmap is only needed for this draw, so it is recycled once drawn.
			BitmapUtils.recycle(b);
		}
	}
	
	private Bitmap decodeBitmap() throws PDFException {
		if (inputStream != null) {
			// Decoding starts at the stream's current position, which draw resets to the mark
			// before calling the fallback.
			return BitmapFactory.decodeStream(inputStream);
		} else {
			return BitmapUtils.decode(width, height, filterName, imageDict);
		}
	}
	
	@Override
	public ImageData createSource() throws PDFException {
		// No row-based image data is offered; painting goes through draw.
		return null;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			if (nativeDecoding) {
				try {
					// Paint without anti-aliasing.
					boolean saveAA = paint.isAntiAlias();
					paint.setAntiAlias(false);
					
					try {
						// Resetting to the mark lets every draw read the JPEG from its first byte.
						if (inputStream != null)
							inputStream.reset();
						paintImage(canvas, paint);
					} finally {
						paint.setAntiAlias(saveAA);
					}
				} catch (Throwable t) {
					// Any Throwable, including one from reset, lands here; the fallback then runs
					// in this same call, possibly over rows already painted.
					nativeDecoding = false;
				}
			}

			if (!nativeDecoding) {
				if (inputStream != null)
					inputStream.reset();
				paintFallback(canvas, paint);
			}
		} catch (Throwable t) {
		    // Failures in the fallback or in reset are logged and replaced by the placeholder, so
		    // draw itself never throws.
		    t.printStackTrace();
		    ErrorLogger.logError(t);
			ErrorLogger.addError(t, "Error creating image: ");
			drawPlaceholder(canvas);

		}
	}

	@Override
	public SoftMask getMask() {
		return softMask;
	}

	protected Rect clipToImage(Canvas canvas) {
		// getClipBounds returns a new Rect, so adjusting it here does not change the canvas clip.
		Rect clipBounds = canvas.getClipBounds();
		// Growing by one pixel per side covers partly visible edge pixels; for example a clip of
		// 10, 20, 50, 60 on a 40 by 100 image becomes 9, 19, 40, 61 after clamping.
		clipBounds.top -= 1;
		clipBounds.top = (clipBounds.top < 0) ? 0 : clipBounds.top;
		clipBounds.bottom += 1;
		clipBounds.bottom = (clipBounds.bottom > height) ? height : clipBounds.bottom;

		clipBounds.left -= 1;
		clipBounds.left = (clipBounds.left >= 0) ? clipBounds.left : 0;
		clipBounds.right += 1;
		clipBounds.right = (clipBounds.right > width) ? width : clipBounds.right;

		return clipBounds;
	}

	@Override
	public double[] getDecode() {
		return decodeArray;
	}

	/**
	 * Not supported for JPEG images; always returns null.
	 */
	@Override
	public ColorSpace getColorSpace() {
		return null;
	}


	@Override
	public int getWidth() {
		// Always equal to width, since both constructors copy it unchanged.
		return pixelWidth;
	}

	/**
	 * Gets image height
	 * 
	 * @return the image height.
	 */
	@Override
	public int getHeight() {
		return pixelHeight;
	}

	/**
	 * Decodes the image into raw raster data.
	 */
	@Override
	public RasterBitmap createBitmap() {
		// The raster is sized from width and height, not from the decoded bitmap; if decoding
		// yields no bitmap, null data is passed to RasterBitmap.create, and any Throwable is
		// logged and gives null.
		try {
			Bitmap b = decodeBitmap();
			
			byte[] rgbData = null;
			if (b != null) {
				rgbData = ImageFormat.toBytes(b);
			}

			BitmapUtils.recycle(b);
			return RasterBitmap.create(rgbData, width, height, ImageFormat.defaultFormat, 8);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			return null;
		}
	}
}
