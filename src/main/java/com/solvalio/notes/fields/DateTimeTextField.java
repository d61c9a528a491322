/*
 * Text field row that also acts as a DateTimeField. The format type and stored value come from the
 * PDF field. setDateTime puts a formatted string into the box and keeps the matching Calendar,
 * which getCachedCalendar returns later.
 */
package com.solvalio.notes.fields;

import android.content.Context;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.notes.javascript.DateTimeField;

import java.util.Calendar;

public class DateTimeTextField extends TextField2 implements DateTimeField {

	/**
	 * Null until setDateTime runs; it is never read from the PDF field.
	 */
	private Calendar cachedCalendar;
	
	public DateTimeTextField(Context context) {
		super(context);
	}
	
	public Calendar getCachedCalendar() {
		return cachedCalendar;
	}

	// ************************************************* DateTimeField methods ******************************************************
	
	@Override
	public JSFormatType getJSFormat() {
		return ((TextFieldImpl) mField).getJSFormat();
	}

	@Override
	public String getValue() {
		// Returns the value stored in the PDF field, not the box text, so the two can differ until
		// updateWidget commits.
		return ((TextFieldImpl) mField).getValue();
	}

	@Override
	public void setDateTime(String value, Calendar jDate) throws PDFException {
		cachedCalendar = jDate;
		etValue.setText(value);
	}
	
	// *************************************** Overrides ***********************************************
	
	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
		// Adds only a touch listener; TextField2 itself sets none.
		etValue.setOnTouchListener(activity);
	}

}
