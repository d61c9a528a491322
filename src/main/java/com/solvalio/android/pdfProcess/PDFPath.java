package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * A path in page coordinates (points from the top left, y downwards), kept as PDF path
 * operators for PDFCanvas.drawPath.
 */
public class PDFPath {
	/** Bezier control distance of a quarter circle. */
	private static final float KAPPA = 0.5522848f;

	private final float pageHeight;
	private final ByteArrayOutputStream ops = new ByteArrayOutputStream();
	private final RectF bounds = new RectF();
	private boolean empty = true;

	public PDFPath(PDFPage page) {
		this(page.getMediaBox().height());
	}

	public PDFPath(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	private void point(float x, float y) {
		if (empty)
			bounds.set(x, y, x, y);
		else
			bounds.union(x, y);
		empty = false;
		write(num(x) + " " + num(pageHeight - y) + " ");
	}

	private static String num(float v) {
		String s = String.format(Locale.ROOT, "%.2f", v);
		return s.equals("-0.00") ? "0.00" : s;
	}

	private void write(String s) {
		byte[] b = s.getBytes();
		ops.write(b, 0, b.length);
	}

	public void moveTo(float x, float y) {
		point(x, y);
		write("m\n");
	}

	public void lineTo(float x, float y) {
		point(x, y);
		write("l\n");
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		point(x1, y1);
		point(x2, y2);
		point(x3, y3);
		write("c\n");
	}

	public void addLine(float x1, float y1, float x2, float y2) {
		moveTo(x1, y1);
		lineTo(x2, y2);
	}

	public void addCircle(float cx, float cy, float r) {
		float k = KAPPA * r;
		moveTo(cx + r, cy);
		curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
		curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
		curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
		curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
		write("h\n");
	}

	/** The path operators. */
	public byte[] getBytes() {
		return ops.toByteArray();
	}

	/** The box of the path's points, in page coordinates. */
	public RectF getBounds() {
		return new RectF(bounds);
	}
}
