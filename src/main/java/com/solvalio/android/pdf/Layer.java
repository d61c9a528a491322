package com.solvalio.android.pdf;

/** An optional content group of a document (a layer, PDF 1.7, 8.11.2) and whether it is shown. */
public interface Layer {
	String getName();

	boolean isVisible();

	void setVisible(boolean visible);
}
