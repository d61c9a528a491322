/*
 * Declares what a laid-out piece of page text must provide: geometry and hit testing, plain text
 * output with separators, styled spans, and per-character quads and outlines for ranges given by
 * AbstractPageItem.Index values.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import java.util.List;
import java.util.Vector;

public interface Element {
	public String toString();

	PointF distanceVector(double x, double y);

	double distanceSquared(double x, double y);

	boolean containsPoint(double x, double y);

	/**
	 * Checked by writeWithSeparator on the previously written element.
	 */
	boolean isEmpty();

	/**
	 * Get raw data out of an element.
	 */
	void collectValues(List<Float> values);

	AbstractPageItem.Index positionAt(double x, double y);

	double getWidth();

	boolean intersects(Bounds bounds);

	double getXSpan();

	double getHeight();

	/**
	 * Appends one quad of four points per character; in Cell, a null from or to stands for the
	 * start or end of the range.
	 */
	void collectPoints(Vector<PointF[]> points, AbstractPageItem.Index from,
					   AbstractPageItem.Index to);
    void appendPath(Path path, AbstractPageItem.Index fromIndex, AbstractPageItem.Index toIndex);

    void appendSpans(SpannableStringBuilder s, float size);

	public void writeTo(Appendable a);

	/**
	 * last is the element written before this one and decides which separator, if any, is
	 * appended.
	 */
	public void writeWithSeparator(Appendable a, Element last);

	void appendTo(StringBuffer sb);

	void appendRange(StringBuffer sb, AbstractPageItem.Index from,
					 AbstractPageItem.Index to);

	boolean isInside(double xMin, double yMin);

	double getMinY();

	double getExtentHeight();

	/** Whether the element holds a character other than white space. */
	boolean hasText();

	/** Writes what separates this element from next, written after it. */
	void appendSeparator(Appendable to, Element next);

	Bounds getExtent();

    Matrix getTransform();
    boolean hasNonNegativeSize();
    Matrix getInverseTransform();

	Bounds getBounds();

	PointF pointAt(AbstractPageItem.Index toIndex);
}
