package com.solvalio.android.pdf.form;

/** A signature field (FT Sig). */
public interface SignatureField extends FormField {
	boolean hasBeenSigned();
}
