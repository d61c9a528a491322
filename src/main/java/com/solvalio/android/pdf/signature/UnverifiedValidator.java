package com.solvalio.android.pdf.signature;

/** A signature that cannot be checked here: the cryptography it needs is not available. */
public class UnverifiedValidator extends SignatureValidator {
	public UnverifiedValidator() {
		super(null);
		String text = "The cryptography to check this signature is not available.";
		validity.setException(new UnsupportedOperationException(text), text);
	}
}
