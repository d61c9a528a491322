package com.solvalio.android.pdf;

/**
 * Thrown when the document's permissions or its passwords do not allow an operation.
 */
public class PDFPermissionException extends PDFException {
	public PDFPermissionException(String message) {
		super(message);
	}
}
