package com.solvalio.android.pdf.annotations;

/** An ink annotation: free hand strokes (Ink). */
public interface Ink extends Annotation {
	/** Adds an empty stroke and returns it. */
	Vertices addGesture();

	Vertices addPolyline();

	GestureList getGestures();

	GestureList getPolylines();

	/** Sets the rectangle around the strokes. */
	void revalidateRectangle();
}
