/*
 * Paints an axial shading into a device-space pixel buffer covering a path's bounding rectangle.
 * The constructor reads Coords, Domain, Function and Extend from the shading dictionary. It also
 * precomputes the squared axis length, the colors beyond each end and the inverse of the base
 * matrix, and notes whether the axis maps to a horizontal or vertical device line. drawPath or
 * drawStroke picks the device rectangle, then fillBitmap maps pixels back through the inverse
 * matrix and projects them onto the axis in computeColor. The axis-aligned cases compute one color
 * per column or row instead of one per pixel.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.function.ColorFunction;

public class AxialShadingPattern extends ShadingPattern implements ClipDrawer {

	/**
	 * Axis start (x0, y0) and end (x1, y1) in shading space, read from Coords; all four elements
	 * are read unconditionally.
	 */
	private float coords[] = new float[4];
	/**
	 * Range that the axis parameter 0..1 is mapped onto before the function is evaluated; stays
	 * {0, 1} when the dictionary has no Domain.
	 */
	private float domain[] = { 0, 1 };
	/**
	 * Colors returned for points before the start or past the end of the axis; 0, a fully
	 * transparent color int, when that end is not extended.
	 */
	private int startColor, endColor;
	private double lengthSquared;
	/**
	 * Set from the device-space image of the axis: horizontal when both endpoints share a y,
	 * vertical when they share an x; at most one is true, and neither is set without a base
	 * matrix.
	 */
	private boolean horizontal = false;
	private boolean vertical = false;
	private ColorSpace colorTable;
	private ShadingFunction function;
	/**
	 * Maps device pixel coordinates back into the space of coords; stays identity when no base
	 * matrix is given.
	 */
	private Matrix inverseMatrix;

	public AxialShadingPattern(PdfDictionary shading, GraphicsState ctx, ColorSpace colorTable, Matrix baseMatrix)
			throws PDFException {

		this.colorTable = colorTable;
		PdfArray a = (PdfArray) shading.getResolved("Coords");
		coords[0] = GeometryUtils.toFloat(a.resolveElement(0));
		coords[1] = GeometryUtils.toFloat(a.resolveElement(1));
		coords[2] = GeometryUtils.toFloat(a.resolveElement(2));
		coords[3] = GeometryUtils.toFloat(a.resolveElement(3));

		if (baseMatrix != null) {
			float c[] = new float[4];
			// Both endpoints are mapped in one call, since coords holds x0, y0, x1, y1 as two
			// consecutive point pairs.
			baseMatrix.mapPoints(c, 0, coords, 0, 2);
			// Exact float comparison, so an axis that is only nearly horizontal or vertical after
			// mapping takes the general per-pixel path.
			if (c[1] == c[3]) {
				horizontal = true;
			} else if (c[0] == c[2]) {
				vertical = true;
			}
		}

		inverseMatrix = new Matrix();
		if (baseMatrix != null)
			baseMatrix.invert(inverseMatrix);

		a = (PdfArray) shading.getResolved("Domain");
		if (a != null) {
			domain[0] = GeometryUtils.toFloat(a.resolveElement(0));
			domain[1] = GeometryUtils.toFloat(a.resolveElement(1));
		}

		function = ShadingFunction.create(shading.getResolved("Function"), ctx);

		// Squared axis length, the denominator of the projection in computeColor; for Coords [0 0
		// 100 0] it is 10000.
		lengthSquared = Math.pow(coords[2] - coords[0], 2) + Math.pow(coords[3] - coords[1], 2);

		a = (PdfArray) shading.getResolved("Extend");
		// Each Extend entry is read with a default of false; when true, that end's color is the
		// function evaluated at the matching end of the domain.
		if (a != null && GeometryUtils.toBooleanOrDefault(a.resolveElement(0), false)) {
			startColor = this.colorTable.toRgb(function.createFunction()
					.evaluate(new float[] { domain[0] }, null));
		} else
			startColor = 0;

		if (a != null && GeometryUtils.toBooleanOrDefault(a.resolveElement(1), false)) {
			endColor = this.colorTable.toRgb(function.createFunction()
					.evaluate(new float[] { domain[1] }, null));
		} else
			endColor = 0;
	}

	/**
	 * Carries the function's last output array from pixel to pixel so every evaluate call receives
	 * it as its output argument.
	 */
	class ColorHolder{
		float color[];
	};
	
	/**
	 * Projects (x, y) onto the axis: t is the dot product of the point's offset from the start
	 * with the axis vector, divided by lengthSquared. With Coords [0 0 100 0] and point (25, 40),
	 * t = 2500 / 10000 = 0.25, so with the default domain the function is evaluated at 0.25. A t
	 * below 0 returns startColor and above 1 returns endColor.
	 */
	private int computeColor(double x, double y,  ColorFunction colorFunction, ColorConverter colorTable, float[] ti, ColorHolder colorHolder) throws PDFException {
		double t = (((coords[2] - coords[0]) * (x - coords[0])) + ((coords[3] - coords[1]) * (y - coords[1])))
				/ lengthSquared;

		if (t >= 0 && t <= 1) {
			// Linear map of t into the domain, e.g. domain [2, 4] and t 0.25 give 2.5.
			ti[0] = (float) (domain[0] + (domain[1] - domain[0]) * t);
			colorHolder.color = colorFunction.evaluate(ti, colorHolder.color);
			return colorTable.toRgb(colorHolder.color);
		}
		else if (t < 0)
			return startColor;
		else
			return endColor;
	}
	
	/**
	 * Builds one ARGB int per pixel of r and draws them at r's top-left corner. The function and
	 * converter are created once per call and shared by every pixel. Any error, including running
	 * out of memory for a very large r, is logged and nothing is drawn.
	 */
	private void fillBitmap(Canvas c, Rect r, Paint paintObject) {
		try {
			int[] pixels = new int[r.width() * r.height()];

			// get color function and color table
			ColorFunction colorFunction = function.createFunction();
			ColorConverter colorTable = this.colorTable.createConverter();

			float ti[] = new float[1];
			ColorHolder colorHolder = new ColorHolder();

			// A horizontal device axis means the color is constant down each column, so the column
			// filler runs; a vertical axis means constant rows.
			if (horizontal) {
				fillVertical(r, pixels, inverseMatrix, colorFunction, colorTable, ti, colorHolder);
			}
			else if (vertical) {
				fillHorizontal(r, pixels, inverseMatrix, colorFunction, colorTable, ti, colorHolder);
			}
			else
				fillGeneral(r, pixels, inverseMatrix, colorFunction, colorTable, ti, colorHolder);

			// draw the tile.
			c.drawBitmap(pixels, 0, r.width(), r.left, r.top, r.width(), r.height(),
					true, paintObject);
		} catch (Throwable e) {
			ErrorLogger.handle(e);
		}
	}

	/**
	 * Maps each pixel's device position back into shading space and evaluates its color
	 * separately; used when the axis is neither horizontal nor vertical in device space.
	 */
	private void fillGeneral(Rect r, int[] pixels, Matrix inverseMatrix2, ColorFunction colorFunction, ColorConverter colorTable, float[] ti, ColorHolder colorHolder) throws PDFException {
		float point[] = new float[2];
		
		for (int y = 0; y < r.height(); y++) {
			int index = r.width() * y;
			for (int x = 0; x < r.width(); x++) {
				point[0] = r.left + x; point[1] = r.top + y;
				inverseMatrix2.mapPoints(point);
				pixels[index + x] = computeColor(point[0], point[1], colorFunction, colorTable, ti, colorHolder);
			}
		}
	}
	
	private int[] scaleToBytes(float x[]) {
		int out[] = new int[x.length];
		for (int i = 0; i < x.length; i++)
			out[i] = (int) (x[i] * 255f);
		return out;
	}

	
	// The color only changes along x: one color per column.
	private void fillVertical(Rect r, int[] pixels, Matrix inverseMatrix2, ColorFunction colorFunction,
			ColorConverter colorTable, float[] ti, ColorHolder colorHolder) throws PDFException {

		float point[] = new float[2];
		
		for (int x = 0; x < r.width(); x++) {
			point[0] = r.left + x;
			// Every pixel in the column shares one color, so the top row stands in for the whole
			// column.
			point[1] = r.top;
			inverseMatrix2.mapPoints(point);
			int rgb = computeColor(point[0], point[1], colorFunction, colorTable, ti, colorHolder);
			
			for (int y = 0; y < r.height(); y++) {
				pixels[y * r.width() + x] = rgb;
			}
		}
	}
	
	// The color only changes along y: one color per row.
	private void fillHorizontal(Rect r, int[] pixels, Matrix inverseMatrix2, ColorFunction colorFunction,
			ColorConverter colorTable, float[] ti, ColorHolder colorHolder) throws PDFException {
		float point[] = new float[2];
		
		for (int y = 0; y < r.height(); y++) {
			// Every pixel in the row shares one color, so the left column stands in for the whole
			// row.
			point[0] = r.left; point[1] = r.top + y;
			inverseMatrix2.mapPoints(point);
			int rgb = computeColor(point[0], point[1], colorFunction, colorTable, ti, colorHolder);
			int index = r.width() * y;
			
			for (int x = 0; x < r.width(); x++) {
				pixels[index + x] = rgb;
			}
		}
	}

	/**
	 * Clips to the path, returns the canvas to device space by concatenating the inverse of
	 * baseMatrix, and fills the path's device-space bounding rectangle, which the clip trims to
	 * the path. After restoring the canvas it returns early when the clip or the rectangle is
	 * empty, and it skips the fill when the bounds lie outside the clip.
	 */
	@Override
	public void drawPath(Path path, Canvas c, Matrix baseMatrix, Paint paintObject) {
		if (path == null)
			return;

		// set the path as clipping
		c.save();
		c.clipPath(path);

		// reset the canvas
		Matrix m = new Matrix();
		baseMatrix.invert(m);
		c.concat(m);
		
		// get the clipping rectangle
		Rect clip = c.getClipBounds();
		if (clip.width() == 0 || clip.height() == 0) {
			c.restore();
			return;
		}

		// get the shape's bounding box and check that it's non-zero in either dimension
		RectF bb = new RectF();
		path.computeBounds(bb, false);
		baseMatrix.mapRect(bb);
		// Bounds are truncated to ints, so a shape under one device pixel wide can give a
		// zero-width rectangle and be skipped.
		Rect r = new Rect((int) bb.left, (int) bb.top, (int) bb.right, (int) bb.bottom);
		if (r.width() == 0 || r.height() == 0) {
			c.restore();
			return;
		}
		
	
		
		// check that this shape is within the clipping region
		if (!c.quickReject(bb, Canvas.EdgeType.AA)) {
			fillBitmap(c, r, paintObject);
		}

		
		c.restore();
	}

	/**
	 * Same steps as drawPath but without clipping to the path, so the path's whole device-space
	 * bounding rectangle is filled within the canvas's existing clip.
	 */
	@Override
	public void drawStroke(Path path, Canvas c, Matrix baseMatrix, Paint paintObject) {
		if (path == null)
			return;

		c.save();

		// reset the canvas
		Matrix m = new Matrix();
		baseMatrix.invert(m);
		c.concat(m);
		
		// get the clipping rectangle
		Rect clip = c.getClipBounds();
		if (clip.width() == 0 || clip.height() == 0) {
			c.restore();
			return;
		}

		// get the shape's bounding box and check that it's non-zero in either dimension
		RectF bb = new RectF();
		path.computeBounds(bb, false);
		baseMatrix.mapRect(bb);
		Rect r = new Rect((int) bb.left, (int) bb.top, (int) bb.right, (int) bb.bottom);
		if (r.width() == 0 || r.height() == 0) {
			c.restore();
			return;
		}
		
		
		// check that this shape is within the clipping region
		if (!c.quickReject(bb, Canvas.EdgeType.AA)) {
			fillBitmap(c, r, paintObject);
		}

		
		c.restore();

	}
}
