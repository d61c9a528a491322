package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.raster.RasterBitmap;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;

/**
 * The transparency of an image (PDF 1.7, 8.9.6, 11.6.5.3): its soft mask SMask (a greyscale
 * image giving each pixel's opacity), or its Mask: a stencil mask (samples of 1 are not
 * painted) or a colour key range (colours in it are not painted).
 */
public class SoftMask {
	private final PDFStream image;
	private final boolean soft;

	/** soft: the image's SMask; otherwise its Mask. */
	public SoftMask(PDFStream image, boolean soft, ColorSpace colorSpace) {
		this.image = image;
		this.soft = soft;
	}

	/** A writer of the alpha of each pixel of the image, at the image's size. */
	public PixelWriter createMaskWriter(int width, int height) throws PDFException {
		PdfObject mask = image.getResolved(soft ? "SMask" : "Mask");
		if (mask instanceof PdfArray) {
			float[] range = GeometryUtils.toFloatArray((PdfArray) mask);
			int[] min = new int[range.length / 2], max = new int[range.length / 2];
			for (int i = 0; i < min.length; i++) {
				min[i] = (int) range[2 * i];
				max[i] = (int) range[2 * i + 1];
			}
			return new ColorKeyMaskSource(min, max);
		}
		if (!(mask instanceof PDFStream))
			return null;
		RasterBitmap raster = decode((PDFStream) mask, !soft);
		if (raster == null)
			return null;
		raster = raster.scaled(width, height);
		return soft ? new AlphaWriter(raster) : new AlphaMaskSource(raster);
	}

	/** The samples of a mask image as 0 to 255 (a stencil's 1 bits as 255). */
	private static RasterBitmap decode(PDFStream s, boolean stencil) throws PDFException {
		if (s.hasFilter("DCTDecode"))
			return new JpegImage(s, GrayColorSpace.getInstance(), null).createBitmap();
		if (s.hasFilter("JBIG2Decode"))
			return new Jbig2Image(s).createBitmap();
		int w = GeometryUtils.toInt(s.getResolved("Width")), h = GeometryUtils.toInt(s.getResolved("Height"));
		int bpc = stencil ? 1 : GeometryUtils.toIntOrDefault(s.getResolved("BitsPerComponent"), 8);
		int[] table = new int[1 << bpc];
		PdfObject d = s.getResolved("Decode");
		boolean inverted = d instanceof PdfArray && GeometryUtils.toFloatArray((PdfArray) d)[0] > 0;
		for (int i = 0; i < table.length; i++) {
			int v = i * 255 / (table.length - 1);
			table[i] = inverted ? 255 - v : v;
		}
		return RasterBitmap.create(s.getBytes(), w, h, table, bpc);
	}
}
