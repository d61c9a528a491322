package com.solvalio.android.pdf.annotations;

/** A square or circle annotation (Square, Circle). */
public interface Square extends Annotation {
	boolean hasFillColor();

	void setHasFillColor(boolean fill);
}
