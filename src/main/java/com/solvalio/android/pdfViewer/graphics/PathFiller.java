package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Paints a path with a paint: the plain painter fills or strokes it (as the paint's style
 * says) in the colour of the paint; ShadingPaint paints it with a pattern.
 */
public class PathFiller {
	public static final PathFiller PLAIN = new PathFiller();

	/** ctm: the canvas's current user space to device pixels. */
	public void draw(Path path, Canvas canvas, Matrix ctm, Paint paint) {
		canvas.drawPath(path, paint);
	}
}
