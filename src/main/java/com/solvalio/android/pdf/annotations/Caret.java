package com.solvalio.android.pdf.annotations;

/** A caret annotation (Caret). */
public interface Caret extends Annotation {
	int getWidth();

	void setWidth(int width);
}
