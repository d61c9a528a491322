package com.solvalio.android.pdfProcess;

import android.graphics.Color;

/**
 * How PDFCanvas paints: colours (ARGB; the alpha becomes an opacity), line width, dash pattern,
 * blend mode, and whether shapes are stroked, filled or both. A new paint strokes in black, 1 pt
 * wide.
 */
public class PDFPaint {
	public enum Style {
		FILL, STROKE, FILLANDSTROKE
	}

	/** Blend modes a paint can ask for. */
	public enum Composite {
		MULTIPLY
	}

	private Style style = Style.STROKE;
	private int strokeColor = Color.BLACK;
	private int fillColor = Color.BLACK;
	private float strokeWidth = 1;
	private float[] dashPattern;
	private float dashPhase;
	private Composite composite;

	public PDFPaint() {
	}

	public PDFPaint(PDFPaint other) {
		style = other.style;
		strokeColor = other.strokeColor;
		fillColor = other.fillColor;
		strokeWidth = other.strokeWidth;
		dashPattern = other.dashPattern;
		dashPhase = other.dashPhase;
		composite = other.composite;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int argb) {
		strokeColor = argb;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int argb) {
		fillColor = argb;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	/** Dash lengths (null for a solid line) and the phase they start at. */
	public void setDashStyle(float[] pattern, int phase) {
		dashPattern = pattern;
		dashPhase = phase;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}
}
