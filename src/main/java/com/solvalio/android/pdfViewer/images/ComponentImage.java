/*
 * Handles single-component images with 1 to 16 bits per sample, drawn through the gray color
 * space. A lookup table built once from BitsPerComponent and Decode maps each raw sample to 0–255.
 * decodeBitmap unpacks samples through that table, or its inverse, into an 8-bit RasterBitmap.
 * createBitmap builds a RasterBitmap straight from the stream bytes. Both bitmap methods log
 * failures and return null rather than throw.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.raster.RasterBitmap;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

public class ComponentImage extends BaseImage implements ImageSource {
	private int[] lookupTable;
	private int[] invertedTable;
	private boolean invertedTableInverted;
	protected int width;
	protected int height;
	private int bitsPerComponent;
	protected SoftMask mask;
	protected PDFStream dictionary;
	protected double[] decode;

	public ComponentImage(PDFStream streamObj, SoftMask mask) throws PDFException {
		width = GeometryUtils.toInt(streamObj.getResolved(WIDTH));
		height = GeometryUtils.toInt(streamObj.getResolved(HEIGHT));
		bitsPerComponent = GeometryUtils.toInt(streamObj.getResolved(BITS_PER_COMPONENT));
		// The range is limited to 1..16 because the lookup table below has 2^bpc entries, which is
		// at most 65536.
		if (bitsPerComponent < 1 || bitsPerComponent > 16) {
			throw new PDFException("Invalid image: BitsPerComponent");
		}
		decode = parseDecodeArray(streamObj.getResolved(DECODE));
		lookupTable = buildLookup(bitsPerComponent, decode);

		dictionary = streamObj;
		this.mask = mask;
	}

	private int[] buildLookup(int t_bpc, double[] decode) {
		int[] table = new int[(int) Math.pow(2, t_bpc)];

		if(decode != null) {
			for(int i = 0; i < table.length; i++) {
				// Spreads sample values linearly from decode[0] to decode[1]. For example, with
				// bpc 1 and decode [1 0], sample 0 maps to 255 and sample 1 maps to 0.
				table[i] = (int) ((decode[0] + (double) i / (table.length - 1) * (decode[1] - decode[0])) * 255.0);
			}
		}
		else {
			for(int i = 0; i < table.length; i++) {
				// Without a decode array, samples spread evenly over 0–255; with bpc 2 this gives
				// 0, 85, 170, 255.
				table[i] = (int) (((double) i / (table.length - 1)) * 255.0);
			}
		}
		
		return table;
	}

	public RasterBitmap decodeBitmap(int destWidth, int destHeight, boolean invertDecode) {
		try {
			// The working table is rebuilt only on the first call or when the invert flag changes,
			// so repeated calls with the same flag reuse it.
			if (invertedTable == null || invertedTableInverted != invertDecode) {
				invertedTable = new int[lookupTable.length];
				invertedTableInverted = invertDecode;
				
				if (invertDecode) {
					for (int i = 0; i < lookupTable.length; ++i) {
						invertedTable[i] = 255 - lookupTable[i];
					}
				} else {
					System.arraycopy(lookupTable, 0, invertedTable, 0, lookupTable.length);
				}
			}
			
			// The decoder from createSource is unpacked through the table at the requested size
			// into 8-bit rows.
			int[][] rows = PixelUnpacker.unpack((ImageDecoder) createSource(), destWidth, destHeight, invertedTable);
			return RasterBitmap.create(rows, destWidth, destHeight, ImageFormat.DEFAULT, 8);
		}
		catch (Throwable t) {
			ErrorLogger.log(t);
	
			return null;
		}
	}

	@Override
	public ImageData createSource() throws PDFException {
		return ImageDecoder.createReader(dictionary);
	}

	@Override
	public SoftMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecode() {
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
		try {
			// Passes the raw stream bytes with the lookup table and the original bit depth; any
			// failure is logged and yields null.
			return RasterBitmap.create(dictionary.getBytes(), width, height, lookupTable, bitsPerComponent);
		} catch (Throwable e) {
			ErrorLogger.log(e);
		}
		
		return null;
	}
}
