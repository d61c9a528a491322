package com.solvalio.android.pdf.annotations;

/** A polygon annotation, also drawn as a cloud (Polygon). */
public interface Polygon extends Annotation {
	Vertices getVertices();

	boolean isIntentDimension();

	/** Sets the rectangle around the vertices. */
	void revalidateRectangle();

	/** The border effect (/BE): style S (none) or C (cloudy) and its intensity. */
	void setBorderEffect(String style, int intensity);
}
