package com.solvalio.android.pdf.signature;

/** A signature of a kind (filter and sub-filter) this library cannot check. */
public class GenericSignatureValidator extends SignatureValidator {
	public GenericSignatureValidator(String filter, String subFilter) {
		super(null);
		String text = "Signatures of type " + filter + "/" + subFilter + " are not supported.";
		validity.setException(new UnsupportedOperationException(text), text);
	}
}
