package com.solvalio.android.pdf.annotations;

/** The strokes of an ink annotation. */
public interface GestureList {
	/** Adds an empty stroke and returns it. */
	Vertices addGesture();

	Vertices addGesture(Vertices gesture);

	Vertices getGesture(int i);

	int getGestureCount();

	boolean isModified();

	void setModified(boolean modified);
}
