package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.InputStream;

/**
 * Entry points of a native JPEG decoder that paints straight from the stream. No such native
 * library exists for this build: isNativeAvailable() is false, and images decode through
 * Android's BitmapFactory instead (JpegImage's fallback).
 */
public final class JPEGDecoder {
	private JPEGDecoder() {
	}

	public static boolean isNativeAvailable() {
		return false;
	}

	private static int unavailable() throws PDFException {
		throw new PDFException("No native JPEG decoder");
	}

	public static int decodeAndPaintRGB(InputStream data, RGBPainter painter, int left, int top, int right, int bottom)
			throws PDFException {
		return unavailable();
	}

	public static int decodeAndPaintRaster(InputStream data, RGBPainter painter, int left, int top, int right, int bottom)
			throws PDFException {
		return unavailable();
	}

	public static int decodeAndPaintAlpha(InputStream data, RGBPainter painter, int left, int top, int right, int bottom)
			throws PDFException {
		return unavailable();
	}

	public static int decodeAndPaintDecode(InputStream data, double[] decode, Canvas canvas, int left, int top, int right,
			int bottom, Paint paint) throws PDFException {
		return unavailable();
	}
}
