/*
 * Reads the image's Width, Height and Decode array once, and creates the one-bit samples only when
 * createSource is called. Only Group 4 data is decoded: the whole stream goes through the MMR run
 * decoder into a bitmap of Columns by Rows. The bits are then flipped unless BlackIs1 is true, and
 * the bytes are wrapped as a stream source. The colour space is always the shared grey space.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.codec.bitmap.BitRunDecoder;
import com.solvalio.android.codec.bitmap.DecodeState;
import com.solvalio.android.codec.common.Bitmap;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.StreamImageData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A CCITTFaxDecode image (PDF 1.7, 7.4.6). Group 4 data (K &lt; 0) is decoded with the MMR
 * decoder of the library's JBIG2 code (BitRunDecoder); Group 3 data (K &gt;= 0) is not decoded
 * and is drawn as the placeholder.
 */
public class CcittImage extends BaseImage {
	private final PDFStream image;
	private final int width, height;
	private final SoftMask mask;
	private final double[] decode;

	public CcittImage(PDFStream image, SoftMask mask) throws PDFException {
		this.image = image;
		width = GeometryUtils.toInt(image.getResolved("Width"));
		height = GeometryUtils.toInt(image.getResolved("Height"));
		this.mask = mask;
		decode = parseDecodeArray(image.getResolved(DECODE));
	}

	/**
	 * Reads an integer decode parameter; a missing parameter dictionary (p null) or a missing key
	 * gives def.
	 */
	private static int param(PdfDictionary p, String key, int def) throws PDFException {
		PdfObject v = p != null ? p.getResolved(key) : null;
		return v != null ? GeometryUtils.toInt(v) : def;
	}

	/** The samples, one bit each, 0 for black (1 for black with BlackIs1). */
	@Override
	public ImageData createSource() throws PDFException {
		PdfDictionary p = image.getFilterParams("CCITTFaxDecode");
		// With no decode parameters, K defaults to 0 and this throws, so only an explicit negative
		// K is decoded.
		if (param(p, "K", 0) >= 0)
			throw new PDFException("CCITT Group 3 images are not decoded");
		// The raster is Columns by Rows, which can differ from the Width and Height reported by
		// getWidth and getHeight. Without Columns it is 1728 wide, and without Rows it is as tall
		// as Height.
		int columns = param(p, "Columns", 1728), rows = param(p, "Rows", height);
		Bitmap bitmap = new Bitmap(columns, rows);
		byte[] data = image.getBytes();
		BitRunDecoder.decodeBitmap(null, new DecodeState(), data, 0, data.length, bitmap);
		// Unless BlackIs1 is true, every byte is complemented, which flips all of the bitmap's
		// bits.
		if (p == null || !GeometryUtils.toBoolean(p.getResolved("BlackIs1")))
			for (int i = 0; i < bitmap.data.length; i++)
				bitmap.data[i] = (byte) ~bitmap.data[i];
		return new StreamImageData(new DataInputStream(new ByteArrayInputStream(bitmap.data)), columns, rows);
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
}
