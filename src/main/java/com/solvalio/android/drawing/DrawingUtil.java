package com.solvalio.android.drawing;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.graphics.DashedPathEffect;
import com.solvalio.android.pdf.objects.PDFNumber;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.support.GeometryUtils;

/** Helpers between PDF values and Android's Matrix and Paint. */
public final class DrawingUtil {
	/** Guards drawing into canvases shared between threads, when useSynchronizedDraw says so. */
	public static final Object drawLock = new Object();

	private DrawingUtil() {
	}

	/** Whether drawing must hold drawLock: never in the library's own rendering, one canvas a thread. */
	public static boolean useSynchronizedDraw() {
		return false;
	}

	/**
	 * Whether the canvas shows its units larger than a pixel: images drawn so are magnified, and
	 * are not smoothed (as PDF readers show them unless an image asks for interpolation).
	 */
	public static boolean magnifies(android.graphics.Canvas canvas) {
		float[] v = new float[9];
		canvas.getMatrix().getValues(v);
		return Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]) > 1;
	}

	/**
	 * The values (for Matrix.setValues) of the PDF matrix [a b c d e f], which maps (x, y) to
	 * (a x + c y + e, b x + d y + f).
	 */
	public static float[] toMatrixValues(float a, float b, float c, float d, float e, float f) {
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}

	/** The matrix of a six-number PDF array; the identity for null. */
	public static Matrix toMatrix(PdfArray array) throws PDFException {
		Matrix m = new Matrix();
		if (array != null && array.size() >= 6) {
			float[] v = GeometryUtils.toFloatArray(array);
			m.setValues(toMatrixValues(v[0], v[1], v[2], v[3], v[4], v[5]));
		}
		return m;
	}

	/**
	 * The intervals of a dash array for DashPathEffect, which needs an even count: an odd
	 * array is repeated (PDF 1.7, 8.4.3.6), and zero-length dashes become very short.
	 */
	public static float[] toDashArray(PdfArray pattern) throws PDFException {
		float[] d = GeometryUtils.toFloatArray(pattern);
		float[] out = new float[d.length % 2 == 0 ? d.length : d.length * 2];
		for (int i = 0; i < out.length; i++)
			out[i] = Math.max(d[i % d.length], 0.01f);
		return out;
	}

	/* ---- Paints of annotation borders and lines ---- */

	/** An anti-aliased stroke paint of the width (0 for no border), square caps and mitre joins. */
	public static Paint createStrokePaint(float width) {
		return createStrokePaint(width, Paint.Cap.SQUARE, Paint.Join.MITER);
	}

	public static Paint createStrokePaint(float width, Paint.Cap cap, Paint.Join join) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(width);
		p.setStrokeCap(cap);
		p.setStrokeJoin(join);
		return p;
	}

	/** A stroke paint dashed by the intervals (PDF dash array) from the phase. */
	public static Paint createDashPaint(float width, Paint.Cap cap, Paint.Join join, float[] intervals, float phase) {
		Paint p = createStrokePaint(width, cap, join);
		float[] even = intervals.length % 2 == 0 ? intervals : java.util.Arrays.copyOf(intervals, intervals.length * 2);
		for (int i = intervals.length; i < even.length; i++)
			even[i] = intervals[i - intervals.length];
		if (even.length > 0)
			p.setPathEffect(new DashedPathEffect(even, phase));
		return p;
	}

	/** Writes the matrix as a PDF matrix [a b c d e f] into the (empty) array. */
	public static void writeMatrix(PdfArray array, Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		for (float f : new float[] { v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y] })
			array.addElement(new PDFNumber(f));
	}
}
