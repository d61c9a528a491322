package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/** A choice field (FT Ch): options shown and exported, and the chosen values. */
public interface ChoiceField extends FormField {
	String getValue();

	Vector getValues();

	Vector getDisplayOptions();

	Vector getExportOptions();

	void setOptions(Vector displayOptions, Vector exportOptions) throws PDFException;

	boolean isMultiSelect();
}
