package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A pattern or shading that paints the area of a path: its inside (drawPath, for fills and
 * the sh operator) or its outline (drawStroke). baseMatrix is the transformation from the
 * canvas's current user space to device pixels.
 */
public interface ClipDrawer {
	void drawPath(Path path, Canvas canvas, Matrix baseMatrix, Paint paint);

	void drawStroke(Path path, Canvas canvas, Matrix baseMatrix, Paint paint);
}
