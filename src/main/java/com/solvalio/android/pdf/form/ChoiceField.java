package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/** A choice field (FT Ch): options shown and exported, and the chosen values. */
public interface ChoiceField extends FormField {
	String getValue();

	Vector getValues();

	Vector getDisplayOptions();

	Vector getExportOptions();

	void setOptions(Vector displayOptions, Vector exportOptions);

	boolean isMultiSelect();

	void setValue(String value) throws PDFException;

	void setValues(Vector<String> values) throws PDFException;

	String getDefaultValue();

	void setDefaultValue(String value);

	/** The option shown for an export value, and the export value of a shown option. */
	String getDisplayValue(String value);

	String getExportValue(String optionName);

	boolean isCombo();

	boolean isEditable();

	boolean isSpellCheck();
}
