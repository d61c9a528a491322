/*
 * Draws onto a white ARGB BufferedImage through a java.awt Graphics2D whose own transform stays
 * identity. Every shape and image is first mapped into device pixels by the Android Matrix held
 * here, and only then painted. Transform calls pre-concatenate onto that matrix, clipPath
 * intersects a device-space Area, and save/restore push and pop copies of both on a deque. Each
 * draw call sets the current clip on the Graphics2D first, so the clip in force at draw time
 * decides what reaches the image, which tests then read back through pixel.
 */
package com.solvalio.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyPath;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A Canvas that paints with java.awt into an image, following the canvas's matrix and clip:
 * what the renderer draws can be checked pixel by pixel under Robolectric's legacy graphics
 * (its native graphics exist for x86_64 Linux only). It paints what the renderer uses: paths
 * (filled or stroked), bitmaps and pixel rows, with nearest-neighbour scaling and no
 * anti-aliasing.
 */
public class AwtCanvas extends Canvas {
	public final BufferedImage image;
	private final java.awt.Graphics2D g;
	private final Matrix matrix = new Matrix();
	private Area clip;
	/**
	 * Each entry holds a copy of the Matrix at index 0 and of the clip Area at index 1; copies, so
	 * later edits to the live matrix and clip don't reach a saved state.
	 */
	private final Deque<Object[]> saved = new ArrayDeque<Object[]>();

	public AwtCanvas(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		// The clip starts as the whole image, in device pixels like every later clip.
		clip = new Area(new Rectangle(0, 0, width, height));
	}

	public int pixel(int x, int y) {
		return image.getRGB(x, y);
	}

	private AffineTransform transform() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Android's getValues order is scaleX, skewX, transX, skewY, scaleY, transY, then three
		// perspective values; AffineTransform takes m00, m10, m01, m11, m02, m12, hence the
		// reordering, and the perspective row is dropped.
		return new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]);
	}

	private static Shape shape(Path path) {
		try {
			// Reads the java.awt shape behind the path from Robolectric's legacy Path shadow by
			// reflection, since that method isn't public.
			Method m = ShadowLegacyPath.class.getDeclaredMethod("getJavaShape");
			m.setAccessible(true);
			// The clone lets the winding rule be set without changing the shape held by the path's
			// shadow.
			Path2D p = (Path2D) ((Path2D) m.invoke(Shadow.extract(path))).clone();
			// EVEN_ODD maps to even-odd winding; every other fill type maps to non-zero.
			p.setWindingRule(path.getFillType() == Path.FillType.EVEN_ODD ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
			return p;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public void concat(Matrix m) {
		// A null matrix leaves the transform as it is; otherwise m is applied to coordinates
		// before the current matrix, as Canvas.concat does.
		if (m != null)
			matrix.preConcat(m);
	}

	@Override
	public void translate(float dx, float dy) {
		matrix.preTranslate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy) {
		matrix.preScale(sx, sy);
	}

	@Override
	public void setMatrix(Matrix m) {
		matrix.set(m != null ? m : new Matrix());
	}

	@Override
	public void getMatrix(Matrix ctm) {
		ctm.set(matrix);
	}

	@Override
	public int save() {
		// Returns the depth after the push, which equals getSaveCount before the call, so
		// restoreToCount of the returned value undoes this save.
		saved.push(new Object[] { new Matrix(matrix), new Area(clip) });
		return saved.size();
	}

	@Override
	public void restore() {
		Object[] s = saved.pop();
		matrix.set((Matrix) s[0]);
		// The popped Area is used directly, since save stored a copy that nothing else holds.
		clip = (Area) s[1];
	}

	@Override
	public void restoreToCount(int count) {
		// Pops until getSaveCount equals count: after two saves size is 2 and getSaveCount 3, and
		// restoreToCount(2) pops once, leaving size 1 and getSaveCount 2. A count of 1 or less
		// empties the deque and stops.
		while (saved.size() >= count && !saved.isEmpty())
			restore();
	}

	@Override
	public int getSaveCount() {
		// The base state, never on the deque, counts as one.
		return saved.size() + 1;
	}

	@Override
	public boolean clipPath(Path path) {
		// The path is mapped into device pixels first, because the clip is kept there.
		clip.intersect(new Area(transform().createTransformedShape(shape(path))));
		return !clip.isEmpty();
	}

	@Override
	public boolean getClipBounds(Rect bounds) {
		Rectangle c = clip.getBounds();
		RectF r = new RectF(c.x, c.y, c.x + c.width, c.y + c.height);
		Matrix inverse = new Matrix();
		// The clip's device bounds go back through the inverse matrix into the caller's
		// coordinates and are rounded outward; with a scale of 2 and a 300x200 clip the bounds
		// read 0, 0, 150, 100.
		matrix.invert(inverse);
		inverse.mapRect(r);
		r.roundOut(bounds);
		return !clip.isEmpty();
	}

	@Override
	public boolean quickReject(RectF rect, EdgeType type) {
		// Never rejects, so every draw call reaches the clip set in drawPath or paint.
		return false;
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		Shape s = shape(path);
		if (paint.getStyle() == Paint.Style.STROKE) {
			float[] v = new float[9];
			matrix.getValues(v);
			// The square root of the absolute determinant is the matrix's mean linear scale. A
			// stroke narrower than 1/scale local units would be under one device pixel, so under a
			// scale of 0.5 a width-0 hairline becomes 2 local units, one pixel.
			float scale = (float) Math.sqrt(Math.abs(v[0] * v[4] - v[1] * v[3]));
			float width = Math.max(paint.getStrokeWidth(), scale > 0 ? 1 / scale : 1);
			// The outline is built in local units and then transformed with everything else, so
			// its width scales with the matrix; it uses butt caps and miter joins with limit 10.
			s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10).createStrokedShape(s);
		}
		// The clip is set on every draw because clipPath and restore change or replace the Area
		// between draws.
		g.setClip(clip);
		// Joins the paint's RGB with its alpha into one ARGB value; the true flag makes java.awt
		// keep that alpha.
		g.setColor(new java.awt.Color(paint.getColor() & 0xffffff | paint.getAlpha() << 24, true));
		g.fill(transform().createTransformedShape(s));
	}

	@Override
	public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height,
			boolean hasAlpha, Paint paint) {
		BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Copies height rows of width pixels, reading row r from colors starting at offset + r *
		// stride.
		b.setRGB(0, 0, width, height, colors, offset, stride);
		paint(b, x, y);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// One row-major array with stride w holds the whole bitmap, which the int[] overload then
		// paints.
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		drawBitmap(px, 0, w, left, top, w, h, true, paint);
	}

	private void paint(BufferedImage b, float x, float y) {
		AffineTransform t = transform();
		// The translate comes after the canvas matrix, so the image's top-left corner lands at (x,
		// y) in canvas coordinates.
		t.translate(x, y);
		g.setClip(clip);
		g.drawImage(b, t, null);
	}
}
