package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/** A check box (FT Btn, neither radio nor push button). */
public interface CheckBoxField extends FormField {
	String getValue();

	/** The value the box has when checked (its widgets' on state). */
	String getOnValue() throws PDFException;

	void setValue(String value) throws PDFException;

	String getDefaultValue();

	void setDefaultValue(String value);
}
