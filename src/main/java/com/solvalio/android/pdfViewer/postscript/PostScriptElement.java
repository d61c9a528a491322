package com.solvalio.android.pdfViewer.postscript;

/** An item of a PostScript procedure: an operand, an operator or a nested procedure. */
public class PostScriptElement {
	final Object value;

	public PostScriptElement(Object value) {
		this.value = value;
	}
}
