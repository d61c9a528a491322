package com.solvalio.android.pdf;

/**
 * The checked exception of the PDF library: a document that cannot be read, written or changed.
 */
public class PDFException extends Exception {
	public PDFException() {
	}

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}

	public PDFException(Throwable cause) {
		super(cause);
	}
}
