package com.solvalio.android.pdf.annotations.geometry;

/** A point as a float tuple, so the tuple-based vector classes can take a PointF's coordinates. */
public class DoublePointImpl extends FloatTuple2 {
	public DoublePointImpl(float x, float y) {
		super(x, y);
	}

	static final long serialVersionUID = 1L;
}
