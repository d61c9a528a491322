package com.solvalio.android.pdf.form;

import java.text.SimpleDateFormat;

import com.solvalio.android.pdf.PDFException;

/** A text field (FT Tx). */
public interface TextField extends FormField {
	/** How the field's value is formatted (from its XFA picture clause). */
	enum FormatType {
		NORMAL, NUMERIC, DATE, TIME, DATETIME
	}

	String getValue();

	void setValue(String value) throws PDFException;

	FormatType getFormatType();

	boolean isMultiLine();

	int getMaxLength();

	String getDefaultValue();

	void setDefaultValue(String value);

	void setMaxLen(int maxLen);

	/** The format of a date or time field's value, or null. */
	SimpleDateFormat getDateFormat();
}
