package com.solvalio.android.pdf.annotations;

/** A polyline annotation (PolyLine). */
public interface Polyline extends Annotation {
	Vertices getVertices();

	boolean isIntentDimension();

	/** Sets the rectangle around the vertices. */
	void revalidateRectangle();
}
