package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

/** Selected text of a page: its characters, one quadrilateral a piece, and its outline. */
public interface TextSelection {
	Vector<PointF[]> getQuadrilaterals();

	Shape getSelectionShape();

	String getText();
}
