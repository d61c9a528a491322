/*
 * Each device pixel in the path's bounds is mapped back into shading space. There, a quadratic in
 * s is solved for the circle passing through the pixel, and the chosen s is clamped and mapped
 * into Domain. The colour function and colour space then turn it into a colour. The pixels are
 * drawn as one bitmap, clipped to the path, and pixels with no valid s are left transparent.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.function.ColorFunction;

/**
 * A radial shading (ShadingType 3, PDF 1.7, 8.7.4.5.4): colours blend between two circles; a
 * point takes the colour of the largest parameter s whose circle passes through it.
 */
public class RadialShadingPattern extends ShadingPattern implements ClipDrawer {
	/**
	 * The circle at parameter s has centre (x0 + s*dx, y0 + s*dy) and radius r0 + s*dr.
	 */
	private final float x0, y0, r0, dx, dy, dr;
	private final float[] domain = { 0, 1 };
	private final boolean extendStart, extendEnd;
	private final ColorSpace colorSpace;
	private final ShadingFunction function;
	/**
	 * The inverse of the constructor's baseMatrix, mapping device pixels to shading space. If
	 * baseMatrix is null, it stays the identity.
	 */
	private final Matrix inverse = new Matrix();

	public RadialShadingPattern(PdfDictionary shading, GraphicsState ctx, ColorSpace colorSpace, Matrix baseMatrix)
			throws PDFException {
		float[] c = GeometryUtils.toFloatArray((PdfArray) shading.getResolved("Coords"));
		x0 = c[0];
		y0 = c[1];
		r0 = c[2];
		dx = c[3] - c[0];
		dy = c[4] - c[1];
		dr = c[5] - c[2];
		PdfArray d = (PdfArray) shading.getResolved("Domain");
		if (d != null) {
			domain[0] = GeometryUtils.toFloat(d.resolveElement(0));
			domain[1] = GeometryUtils.toFloat(d.resolveElement(1));
		}
		PdfArray e = (PdfArray) shading.getResolved("Extend");
		extendStart = e != null && GeometryUtils.toBoolean(e.resolveElement(0));
		extendEnd = e != null && GeometryUtils.toBoolean(e.resolveElement(1));
		this.colorSpace = colorSpace;
		function = ShadingFunction.create(shading.getResolved("Function"), ctx);
		if (baseMatrix != null)
			baseMatrix.invert(inverse);
	}

	/** The parameter s of the circle through (x, y), or NaN if none. */
	float parameter(float x, float y) {
		float px = x - x0, py = y - y0;
		// Setting the distance to the centre equal to the radius gives a*s^2 - 2*b*s + c = 0.
		double a = dx * dx + dy * dy - dr * dr, b = px * dx + py * dy + r0 * dr, c = px * px + py * py - r0 * r0;
		double[] roots;
		// When a is near zero, the equation is linear, so s = c / (2b); if b is 0 there is no
		// solution.
		if (Math.abs(a) < 1e-9) {
			roots = new double[] { b == 0 ? Double.NaN : c / (2 * b) };
		} else {
			double disc = b * b - a * c;
			if (disc < 0)
				return Float.NaN;
			double r = Math.sqrt(disc);
			// For example, with both centres at (0, 0), r0 = 0 and r1 = 10, the point (5, 0) gives
			// a = -100, b = 0, c = 25, and roots -0.5 and 0.5.
			roots = new double[] { (b + r) / a, (b - r) / a };
		}
		double best = Double.NaN;
		// Keeps the largest root whose radius is not negative and which lies in 0..1 or in an
		// extended side. In the example, -0.5 gives radius -5 and is rejected, so s = 0.5.
		for (double s : roots)
			if (!Double.isNaN(s) && r0 + s * dr >= 0 && (s >= 0 || extendStart) && (s <= 1 || extendEnd)
					&& (Double.isNaN(best) || s > best))
				best = s;
		return (float) best;
	}

	@Override
	public void drawPath(Path path, Canvas c, Matrix baseMatrix, Paint paint) {
		c.save();
		c.clipPath(path);
		Matrix m = new Matrix();
		baseMatrix.invert(m);
		// Undoes the canvas's current transformation so the bitmap below is placed in device
		// pixels.
		c.concat(m);
		RectF bb = new RectF();
		path.computeBounds(bb, false);
		baseMatrix.mapRect(bb);
		// The path's device-space bounds are rounded outward to whole pixels.
		Rect r = new Rect((int) Math.floor(bb.left), (int) Math.floor(bb.top), (int) Math.ceil(bb.right), (int) Math.ceil(bb.bottom));
		if (r.width() > 0 && r.height() > 0) {
			try {
				ColorFunction colors = function.createFunction();
				int[] pixels = new int[r.width() * r.height()];
				float[] point = new float[2], t = new float[1], out = null;
				for (int y = 0; y < r.height(); y++)
					for (int x = 0; x < r.width(); x++) {
						// Each pixel is sampled at its centre.
						point[0] = r.left + x + 0.5f;
						point[1] = r.top + y + 0.5f;
						inverse.mapPoints(point);
						float s = parameter(point[0], point[1]);
						if (Float.isNaN(s))
							continue;
						// s is clamped to 0..1 first, so extended areas take the end colours. For
						// example, s = 0.5 with Domain [0 2] gives t = 1.
						t[0] = domain[0] + Math.max(0, Math.min(1, s)) * (domain[1] - domain[0]);
						out = colors.evaluate(t, out);
						pixels[y * r.width() + x] = colorSpace.toColor(out);
					}
				// hasAlpha is true, so pixels skipped as NaN stay fully transparent.
				c.drawBitmap(pixels, 0, r.width(), r.left, r.top, r.width(), r.height(), true, paint);
			} catch (PDFException e) {
				ErrorLogger.handle(e);
			}
		}
		// The clip and matrix are restored even after a logged function error.
		c.restore();
	}

	@Override
	public void drawStroke(Path path, Canvas c, Matrix baseMatrix, Paint paint) {
		// The path is filled as it is; ShadingPaint passes the stroke outline through drawPath
		// already.
		drawPath(path, c, baseMatrix, paint);
	}
}
