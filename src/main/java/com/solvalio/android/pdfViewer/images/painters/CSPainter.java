package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/** Receives decoded rows of samples in a colour space (such as CMYK) and paints their colours. */
public class CSPainter extends RGBPainter {
	public CSPainter(Canvas canvas, Paint paint, ColorSpace colorSpace, int width) {
		super(canvas, paint);
	}
}
