package com.solvalio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

/** Android Bitmap helpers of the image layer. */
public final class BitmapUtils {
	private BitmapUtils() {
	}

	public static void recycle(Bitmap b) {
		if (b != null && !b.isRecycled())
			b.recycle();
	}

	/**
	 * Decodes the JPEG data of a DCTDecode image stream (its data with the filters before
	 * DCTDecode undone) with BitmapFactory; null if it cannot be decoded (CMYK JPEGs, for one).
	 */
	public static Bitmap decode(int width, int height, String filterName, PDFStream image) throws PDFException {
		byte[] jpeg = image.getBytes();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	}
}
