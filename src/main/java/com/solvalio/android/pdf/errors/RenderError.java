package com.solvalio.android.pdf.errors;

/** A problem met while drawing a page that does not stop the drawing (reported, not thrown). */
public class RenderError extends Exception {
	public RenderError(String message) {
		super(message);
	}
}
