package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.pattern.ClipDrawer;

/** Paints paths with a pattern or shading: their inside for fills, their outline for strokes. */
public class ShadingPaint extends PathFiller {
	private final ClipDrawer pattern;

	public ShadingPaint(ClipDrawer pattern) {
		this.pattern = pattern;
	}

	@Override
	public void draw(Path path, Canvas canvas, Matrix ctm, Paint paint) {
		if (paint.getStyle() == Paint.Style.STROKE) {
			Path outline = new Path();
			paint.getFillPath(path, outline);
			pattern.drawPath(outline, canvas, ctm, paint);
		} else {
			pattern.drawPath(path, canvas, ctm, paint);
		}
	}
}
