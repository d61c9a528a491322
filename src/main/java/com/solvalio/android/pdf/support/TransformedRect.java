package com.solvalio.android.pdf.support;

import android.graphics.Matrix;
import android.graphics.PointF;

/** A box transform: the matrix and the transformed corner it was built from. */
public class TransformedRect {
	public Matrix matrix;
	public PointF point;
}
