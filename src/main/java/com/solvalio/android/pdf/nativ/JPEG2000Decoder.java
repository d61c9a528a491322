package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;

/**
 * Stand-in for a native JPEG 2000 (JPXDecode) decoder, which neither this build nor Android
 * has: isNativeAvailable() is false, and JPX images are drawn as the placeholder.
 */
public final class JPEG2000Decoder {
	private JPEG2000Decoder() {
	}

	public static boolean isNativeAvailable() {
		return false;
	}

	public static int decodeAndPaintBA(byte[] data, Canvas canvas, int left, int top, int right, int bottom, Paint paint,
			int[] lookup) throws PDFException {
		throw new PDFException("No JPEG 2000 decoder");
	}
}
