/*
 * Decodes JBIG2 images (always 1 bit per pixel) and draws them as gray. Shared JBIG2Globals
 * segments are parsed once for each globals stream reference and kept in a static cache guarded by
 * synchronization. The constructor stores the decode array already inverted, using INVERTED_DECODE
 * when none is given, and getDecode hands it to the inherited draw. createSource, decodePages,
 * decodeBitmap and createBitmap each decode the pages again with those globals and the JBIG2Decode
 * filter parameters. The two bitmap methods log failures and return null.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.codec.page.Jbig2Page;
import com.solvalio.android.codec.errors.Jbig2Exception;
import com.solvalio.android.codec.bitmap.Jbig2Decoder;
import com.solvalio.android.codec.bitmap.ParseContext;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.raster.RasterBitmap;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.ObjectCache;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.decoders.StreamImageData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Jbig2Image extends BaseImage implements ImageSource {
	private static final String JBIG2_GLOBALS_KEY = "JBIG2Globals";
	/**
	 * Shared by all instances and keyed by the globals stream's reference, so images that share a
	 * globals stream reuse one parse.
	 */
	private static final ObjectCache globalsCache;
	
	/**
	 * Public and shared; any holder of the array sees a change made to its entries.
	 */
	public static final double[] INVERTED_DECODE = new double[]{1, 0};
	
	/**
	 * Maps bit 0 to 0 and bit 1 to 255 when unpacking.
	 */
	private final static int[] grayPalette = new int[]{0, 255};
	
	private int width;
	private int height;
	private PDFStream dictionary;
	private double[] decode;
	
	static {
		globalsCache = new ObjectCache();
	}
	
	public Jbig2Image(PDFStream t_jbig2) throws PDFException {
		int bpc = GeometryUtils.toInt(t_jbig2.getResolved(BITS_PER_COMPONENT));
		
		if (bpc != 1) {
			/* JBIG2 images must have 1 bit per component */
			throw new PDFException("Invalid JBIG2 Image");
		}
		
		width = GeometryUtils.toInt(t_jbig2.getResolved(WIDTH));
		height = GeometryUtils.toInt(t_jbig2.getResolved(HEIGHT));
		decode = parseDecodeArray(t_jbig2.getResolved(DECODE));
		
		// Flips each entry in place. For example, a parsed [1 0] becomes [0 1]; with no Decode
		// entry, the default [1 0] is used.
		if (decode != null) {
			/* Invert the decode array. */
			decode[0] = 1 - decode[0];
			decode[1] = 1 - decode[1];
		}
		else {
			decode = Jbig2Image.INVERTED_DECODE;
		}
		
		dictionary = t_jbig2;
	}

	
	private static ParseContext loadGlobals(PDFStream t_imageStream) throws Jbig2Exception, PDFException {
		PdfDictionary decodeParams;
		
		// Returns null when there are no decode parameters or no JBIG2Globals entry, and decoding
		// then proceeds without globals.
		if ((decodeParams = findDecodeParams(t_imageStream)) == null) {
			return null;
		}
		
		PDFStream globalsStream = (PDFStream) decodeParams.getResolved(JBIG2_GLOBALS_KEY);
		ParseContext globals = null;
		
		if (globalsStream == null) {
			return null;
		}
		
		// The lookup and the insert share one lock, so concurrent callers parse a given globals
		// stream at most once.
		synchronized (globalsCache) {
			if ((globals = (ParseContext) globalsCache.get(globalsStream.asReference())) == null) {
				globals = Jbig2Decoder.parse(globalsStream.getBytes(), true);
				globalsCache.put(globalsStream.asReference(), globals);
			}
		}
		
		return globals;
	}
	
	/**
	 * Construct decoded JBIG2 Bitmap page based on the image stream.
	 * @param t_imageStream The JBIG2 Image stream
	 * @return Decoded JBIG2 Page
	 * @throws Jbig2Exception
	 * @throws PDFException
	 */
	public static Jbig2Page decodePages(PDFStream t_imageStream) throws Jbig2Exception, PDFException {
		ParseContext globals = null;
		
		// The globals come from the DecodeParms found by findDecodeParams, while the decode
		// parameters passed on come from getFilterParams.
		globals = loadGlobals(t_imageStream);
		PdfDictionary decodeParms = t_imageStream.getFilterParams("JBIG2Decode");
		Jbig2Page bitmap = Jbig2Decoder.decodePages(globals, decodeParms, true);
		
		// A null result from the decoder becomes a Jbig2Exception, so callers always get a page or
		// an exception.
		if (bitmap == null) {
			throw new Jbig2Exception("No JBIG2 Pages.");
		}
		
		return bitmap;
	}
	
	/**
	 * Finds the DecodeParms dictionary for the JBIG2Decode filter. With a filter array, it takes
	 * the DecodeParms entry at the same index. For example, Filter [FlateDecode JBIG2Decode] with
	 * DecodeParms [null <<...>>] yields the dictionary at index 1. With a single filter name, the
	 * DecodeParms value is returned as is. Filter array elements are cast to PdfName.
	 */
	private static PdfDictionary findDecodeParams(PDFStream t_jbig2) throws PDFException {
		PdfObject filters = t_jbig2.getResolved(FILTER);
		
		if (filters != null) {
			if (filters instanceof PdfArray) {
				PdfArray filtersArray = (PdfArray) filters;
				PdfArray decodeParmsArray = (PdfArray) t_jbig2.getResolved(DECODE_PARMS);

				// Use the DecodeParms entry at the JBIG2Decode filter's index if it is a dictionary.
				for (int i = 0; i < filtersArray.size(); i++) {
					if (((PdfName)filtersArray.resolveElement(i)).isKey("JBIG2Decode")) {
						
						if (decodeParmsArray != null && decodeParmsArray.resolveElement(i) != null &&
								decodeParmsArray.resolveElement(i) instanceof PdfDictionary) { 
							return (PdfDictionary) decodeParmsArray.resolveElement(i);
						}
					}
				}
			}
			else if (filters instanceof PdfName) {
				if (((PdfName)filters).isKey("JBIG2Decode")) {
					return (PdfDictionary) t_jbig2.getResolved(DECODE_PARMS);
				}
			}
		}
		
		return null;
	}

	/**
	 * Unpacks the decoded bits through the 0/255 palette into an 8-bit bitmap of the requested
	 * size; any failure is logged and yields null.
	 */
	public RasterBitmap decodeBitmap(int t_width, int t_height) {
		try {
			int[][]rows = PixelUnpacker.unpack((ImageDecoder) createSource(), t_width, t_height, grayPalette);
			
			return RasterBitmap.create(rows, t_width, t_height, ImageFormat.DEFAULT, 8);
		}
		catch (Throwable t) {
			ErrorLogger.log(t);

			return null;
		}
	}
	
	@Override
	public ImageData createSource() throws PDFException {
		try {
			ParseContext globals = null;
			
			// Decodes all pages again on each call; only the globals are cached.
			globals = loadGlobals(dictionary);
			
			PdfDictionary decodeParams = dictionary.getFilterParams("JBIG2Decode");
			Jbig2Page bitmap = Jbig2Decoder.decodePages(globals, decodeParams, true);
	
			if (bitmap == null) {
				throw new PDFException("JBIG2 image does not contain any images.");
			}
			
			// Wraps the page bytes as a sample stream sized by the image dictionary rather than by
			// the decoded page.
			return new StreamImageData(new DataInputStream(new ByteArrayInputStream(bitmap.getBytes())), width, height);
		}
		catch (Jbig2Exception e) {
			// Converts decoder errors to PDFException and keeps the original as the cause.
			throw new PDFException(e.getMessage(), e);
		}
	}

	@Override
	public SoftMask getMask() {
		return null;
	}

	@Override
	public double[] getDecode() {
		// Returns the already inverted decode array from the constructor.
		return decode;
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

	@Override
	public RasterBitmap createBitmap() {
		byte[] data;
		
		try {
			ParseContext globals = loadGlobals(dictionary);
			PdfDictionary decodeParms = dictionary.getFilterParams("JBIG2Decode");
			
			// The decoder result is used without a null check, so an empty result fails here and
			// is caught below.
			data = Jbig2Decoder.decodePages(globals, decodeParms, true).getBytes();
			
			// Builds a 1-bit bitmap from the raw page bytes, mapping 0 to 0 and 1 to 255.
			return RasterBitmap.create(data, width, height, new int[]{0,255}, 1);
		} catch (Throwable e) {
			ErrorLogger.log(e);
		}
		
		return null;
	}
}
