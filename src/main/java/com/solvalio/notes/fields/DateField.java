/*
 * Date form field shown as a single-line EditText with no cursor, whose touch and key events go to
 * the activity. setDate formats the given date parts with the field's date format into the box.
 * getDate offers the field's stored date, or now, as a starting point. reset restores the default
 * text, and updateWidget commits the box text to the PDF field.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.tile.ViewUtils;

import java.util.Calendar;

public class DateField extends FormFieldRow {

	private EditText dateInput;
	
	public DateField(Context context) {
		super(context);
	}

	public Calendar getDate() {
		Calendar date = ((TextFieldImpl) mField).getDateValue();
		// Falls back to the current date and time when the field holds no date.
		if (date == null) {
			date = Calendar.getInstance();
		}
		return date;
	}
	
	@Override
	public TextFieldImpl getField(){
		return (TextFieldImpl) mField;
	}
	
	@Override
	public View getRowField() {
		if (dateInput == null) {
			dateInput = new EditText(getContext());
			dateInput.setCursorVisible(false);
			dateInput.setSingleLine(true);
		}
		return dateInput;
	}
	
	@Override
	public void reset() throws PDFException {
		String defaultValue = ((TextFieldImpl) mField).getDefaultValue();
		if (defaultValue == null) {
			dateInput.setText("");
		} else {
			dateInput.setText(defaultValue);
		}
	}
	
	public void setDate(int year, int month, int day, int hour, int minute) throws PDFException {
		Calendar date = Calendar.getInstance();
		// Calendar.set takes a zero-based month, where 0 is January. Seconds and milliseconds keep
		// the values getInstance gave.
		date.set(year, month, day, hour, minute);
		dateInput.setText(((TextFieldImpl) mField).getDateFormat().format(date.getTime()));
	}

	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
		dateInput.setOnTouchListener(activity);
		dateInput.setOnKeyListener(activity);
		String value = ((TextFieldImpl) mField).getValue();
		// An empty stored value leaves the box text as it was.
		if (!ViewUtils.isEmpty(value)) {
			dateInput.setText(value);
		}
	}

	/**
	 * Commits the box text unchanged and passes the flags and done on to the PDF field.
	 */
	@Override
	public void updateWidget(Integer[] done) throws PDFException {
		((TextFieldImpl) mField).commitValueChecked(dateInput.getText().toString(), true, false, false, done);
	}
}
