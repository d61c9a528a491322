package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.FormXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Draws on a page (see PDFPage.createCanvas) in points from the top left corner, y downwards.
 * Text y is the baseline.
 */
public class PDFCanvas {
	private final PDFPage page;
	private final ContentStreamWriter writer;

	public PDFCanvas(PDFPage page, ContentStreamWriter writer) {
		this.page = page;
		this.writer = writer;
	}

	public void drawText(String text, int argb, float x, float y, PDFFontStandard font) throws PDFException {
		Matrix m = new Matrix();
		m.setTranslate(x, y);
		m.preScale(1, -1);
		writer.drawText(text, argb, m, page.useFont(font), font.getSize());
	}

	public void drawLine(float x1, float y1, float x2, float y2, PDFPaint paint) {
		writer.strokeRect(paint, x1, y1, x2, y2);
	}

	public void drawPath(PDFPath path, PDFPaint paint) {
		writer.drawBytes(path.getBytes(), paint);
	}

	/** Appends a transform to the canvas's current matrix (PDF units). */
	public void concatCanvasMatrix(Matrix m) {
		writer.writeTransform(m);
	}

	/** Draws the bitmap at its size in pixels taken as points, its top left corner at x, y. */
	public void drawBitmap(Bitmap bitmap, int x, int y, ImageParam param) throws PDFException {
		drawBitmap(bitmap, x, y, bitmap.getWidth(), bitmap.getHeight(), param, 255);
	}

	/** Draws the bitmap scaled to w by h points, with an opacity of alpha (0-255). */
	public void drawBitmap(Bitmap bitmap, int x, int y, float w, float h, ImageParam param, int alpha) throws PDFException {
		String name = page.getResources().addImageXObject(page.getPageDict(), page.getDocument().addObject(imageStream(bitmap, param)));
		writer.saveState();
		if (alpha < 255)
			writer.writeString("/" + page.useExtGState(alpha / 255f, alpha / 255f, null) + " gs\n");
		Matrix m = new Matrix();
		m.setTranslate(x, y + h);
		m.preScale(w, -h);
		writer.drawForm(new FormXObject(name), null, m);
		writer.restoreState();
	}

	/** An image XObject of the bitmap: RGB, with its alpha as a soft mask when it has one. */
	private PDFStream imageStream(Bitmap bitmap, ImageParam param) throws PDFException {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		byte[] alpha = new byte[w * h];
		boolean transparent = false;
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			rgb[3 * i] = (byte) (p >> 16);
			rgb[3 * i + 1] = (byte) (p >> 8);
			rgb[3 * i + 2] = (byte) p;
			alpha[i] = (byte) (p >>> 24);
			transparent |= (p >>> 24) != 255;
		}
		PDFStream image = image(w, h, "DeviceRGB");
		if (param != null && param.getCompression() == ImageParam.COMPRESSION_JPEG) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, param.getJpegQuality(), jpeg);
			image.setEncodedData(jpeg.toByteArray(), "DCTDecode");
		} else {
			image.setEncodedData(deflate(rgb), "FlateDecode");
		}
		if (transparent) {
			PDFStream mask = image(w, h, "DeviceGray");
			mask.setEncodedData(deflate(alpha), "FlateDecode");
			image.put("SMask", page.getDocument().addObject(mask));
		}
		return image;
	}

	private static PDFStream image(int w, int h, String colorSpace) {
		PDFStream s = new PDFStream();
		s.put("Type", new PdfName("XObject"));
		s.put("Subtype", new PdfName("Image"));
		s.put("Width", new PdfInteger2(w));
		s.put("Height", new PdfInteger2(h));
		s.put("ColorSpace", new PdfName(colorSpace));
		s.put("BitsPerComponent", new PdfInteger2(8));
		return s;
	}

	private static byte[] deflate(byte[] data) throws PDFException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(out);
			d.write(data);
			d.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error compressing image", e);
		}
	}
}
