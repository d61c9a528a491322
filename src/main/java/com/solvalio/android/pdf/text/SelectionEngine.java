package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.List;

/**
 * The selection SelectionWorker computes in its thread: a page's text selection whose output
 * (quadrilaterals, shape) follows the view, moved and scaled as the view is.
 */
class SelectionEngine extends PdfTextSelection {
	private final Matrix view = new Matrix();

	SelectionEngine(List<TextSpan> spans, int pageIndex) {
		super(spans, pageIndex);
	}

	/** Sets the page-to-view transformation. */
	void transform(Matrix matrix) {
		view.set(matrix);
		setMatrix(new Matrix(view));
	}

	void translate(PointF offset) {
		view.postTranslate(offset.x, offset.y);
		setMatrix(new Matrix(view));
	}

	void scale(PointF factor) {
		view.postScale(factor.x, factor.y);
		setMatrix(new Matrix(view));
	}
}
