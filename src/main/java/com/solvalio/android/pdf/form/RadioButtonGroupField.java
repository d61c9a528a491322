package com.solvalio.android.pdf.form;

import java.util.Vector;

/** A group of radio buttons (FT Btn with the Radio flag): the on value of the chosen one. */
public interface RadioButtonGroupField extends FormField {
	String getValue();

	/** The on values of its buttons. */
	Vector getOptions();

	String getDefaultValue();
}
