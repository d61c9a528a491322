package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

/**
 * A piece of a page's text found by a search or a selection: its characters, where they lie (a
 * quadrilateral of four points: the lower left, lower right, upper left and upper right corner
 * of the text, in the order TextContent gives them), the angle of its baseline in radians, an
 * outline shape when one was made, and the index of its page (-1 when not known).
 */
public class TextPosition {
	private final String text;
	private final Shape selectionShape;
	private final PointF[] quadrilateral;
	private final float angle;
	private final int pageIndex;

	public TextPosition(String text, Shape selectionShape, PointF[] quadrilateral, float angle) {
		this(text, selectionShape, quadrilateral, angle, -1);
	}

	public TextPosition(String text, Shape selectionShape, PointF[] quadrilateral, float angle, int pageIndex) {
		this.text = text;
		this.selectionShape = selectionShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
		this.pageIndex = pageIndex;
	}

	public String getText() {
		return text;
	}

	public Shape getSelectionShape() {
		return selectionShape;
	}

	public PointF[] getQuadrilateral() {
		return quadrilateral;
	}

	public float getAngle() {
		return angle;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(text);
		for (PointF p : quadrilateral)
			b.append(" (").append(p.x).append(',').append(p.y).append(')');
		return b.toString();
	}
}
