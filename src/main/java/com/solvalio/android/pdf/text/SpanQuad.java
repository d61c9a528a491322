package com.solvalio.android.pdf.text;

/** The horizontal extent of a piece of text and the width of its characters, for gap counting. */
public interface SpanQuad {
	double getLeft();

	double getRight();

	/** The width of a character column: the piece's average character width. */
	double getColumnWidth();
}
