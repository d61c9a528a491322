package com.solvalio.android.pdf.form;

/** A check box (FT Btn, neither radio nor push button). */
public interface CheckBoxField extends FormField {
	String getValue();

	String getOnValue();
}
