/*
 * Contract for a form field whose value can be read, and set as a date or time, and which reports
 * the script formatting style that applies to it.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;

import java.util.Calendar;

public interface DateTimeField {
	public enum JSFormatType {
		NORMAL, NUMERIC, TIME, DATETIME, DATE_MDY, DATE_DMY, DATE_YMD, DATE_MY, DATE_DM, DATE_MD
	};

	public JSFormatType getJSFormat();

	public void setDateTime(String newValue, Calendar cal) throws PDFException;

	public String getValue();
}
