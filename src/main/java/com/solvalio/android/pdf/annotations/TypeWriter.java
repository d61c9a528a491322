package com.solvalio.android.pdf.annotations;

/** A typewriter annotation: free text that grows with its text (FreeText, intent FreeTextTypeWriter). */
public interface TypeWriter extends FreeText {
	/** Whether the rectangle follows the text when the contents change. */
	void setAutoSize(boolean autoSize);

	/** Fits the rectangle to the text. */
	void resizeToText();
}
