package com.solvalio.android.pdf.objects;

/**
 * A slot (dictionary entry or array element) that holds a reference, so the reference can be
 * replaced. getRef/setRef and getValue/setValue are the two spellings the slots use.
 */
public interface ObjectRef {
	default PdfReference getValue() {
		return getRef();
	}

	default void setValue(PdfReference ref) {
		setRef(ref);
	}

	default PdfReference getRef() {
		return getValue();
	}

	default void setRef(PdfReference ref) {
		setValue(ref);
	}
}
