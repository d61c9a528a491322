/*
 * Connects Android date, time and combined pickers to a DateTimeField. showDateTimePickerDialog
 * picks the dialog from the field's format type and seeds it either from the given Calendar or
 * from the field's current text. Each picker callback builds a display string and a Calendar and
 * passes both to setDateTime. A PDFException is shown as a message only when the context is an
 * Activity.
 */
package com.solvalio.notes.javascript.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.viewer.dialogs.DateTimePickerDialog;
import com.solvalio.viewer.tile.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerListener implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, DateTimePickerDialog.DateTimeSetListener {

	/**
	 * The date/time field on which we are showing the picker
	 */
	private DateTimeField dateTimeField;

	/**
	 * The context of the caller
	 */
	private Context context;

	/**
	 * Creates a DateTimePickerListener
	 * 
	 * @param dateTimeField
	 *            The date/time field on which we are showing the picker
	 * @param context
	 *            The context of the caller
	 */
	public DateTimePickerListener(DateTimeField dateTimeField, Context context) {
		this.dateTimeField = dateTimeField;
		this.context = context;
	}

	/**
	 * Gets the date format
	 */
	private SimpleDateFormat getDateFormat(DateTimeField.JSFormatType type) {
		// These are zero-padded patterns in the same field order as DateFormatter's strings.
		// NORMAL and NUMERIC have no pattern and get null.
		switch (type) {
		case DATE_MDY:
			return new SimpleDateFormat("MM/dd/yyyy");
		case DATE_DMY:
			return new SimpleDateFormat("dd/MM/yyyy");
		case DATE_MY:
			return new SimpleDateFormat("MM/yyyy");
		case DATE_YMD:
			return new SimpleDateFormat("yyyy/MM/dd");
		case DATE_DM:
			return new SimpleDateFormat("dd/MM");
		case DATE_MD:
			return new SimpleDateFormat("MM/dd");
		case DATETIME:
			return new SimpleDateFormat("MM/dd/yyyy HH:mm");
		case TIME:
			return new SimpleDateFormat("HH:mm");
		}
		return null;
	}

	/**
	 * Get the initial value to be displayed in the date chooser (Calendar)
	 */
	private Calendar getInitialCalendar() {
		// Falls back to the current time when the field has no value, its type has no pattern, or
		// parsing fails.
		Calendar initialCal = Calendar.getInstance();

		String strInitialDate = dateTimeField.getValue();
		SimpleDateFormat sdf = getDateFormat(dateTimeField.getJSFormat());

		if (strInitialDate != null && sdf != null) {
			System.out.println(strInitialDate);
			try {
				initialCal.setTime(sdf.parse(strInitialDate));
			} catch (ParseException e) {
			}
		}

		return initialCal;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// The picker's month is zero-based, so it is raised by one for the text but passed
		// unchanged to Calendar.set. The time fields keep their current values.
		String date = DateFormatter.formatDate(dateTimeField.getJSFormat(), year, month + 1, day);

		try {
			
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day);
			
			dateTimeField.setDateTime(date, cal);
		} catch (PDFException e) {

			if ( context instanceof Activity )
				ViewUtils.showMessage( (Activity) context, e.getMessage());
		}

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			Calendar cal = Calendar.getInstance();
			// Only the hour and minute matter here. The minute is not padded in the text, so 9 and
			// 5 give "9:5".
			cal.set(0,0,0,hourOfDay,minute);
			
			dateTimeField.setDateTime(hourOfDay + ":" + minute, cal);
		} catch (PDFException e) {

			if ( context instanceof Activity )
				ViewUtils.showMessage( (Activity) context, e.getMessage());

		}

	}

	@Override
	public void onDateTimeChanged(int year, int month, int day, int hour, int minute) {

		try {
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day, hour, minute, 0);

			// The text is always month/day/year hour:minute, which matches the DATETIME parse
			// pattern, and the seconds are set to zero.
			String date = "" + (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute;
			dateTimeField.setDateTime(date, cal);

		} catch (PDFException e) {
			if ( context instanceof Activity )
				ViewUtils.showMessage( (Activity) context, e.getMessage());
		}

	}

	/**
	 * Displays a DatePicker, TimePicker or DateTimePicker according to the type
	 * of this DateTimeField
	 */
	public void showDateTimePickerDialog(Calendar initialDate) {

		Calendar calendar;

		if (initialDate == null)
			calendar = getInitialCalendar();
		else
			calendar = initialDate;

		// HOUR runs from 0 to 11, and adding 12 for PM gives the 0 to 23 value that both the time
		// pickers expect.
		int hourOfDay = calendar.get(Calendar.HOUR);

		// Check if it's PM or AM
		if (calendar.get(Calendar.AM_PM) == Calendar.PM)
			hourOfDay += 12;

		if (dateTimeField.getJSFormat().equals(DateTimeField.JSFormatType.DATETIME))
			new DateTimePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, calendar.get(Calendar.MINUTE)).show();

		else if (dateTimeField.getJSFormat().equals(DateTimeField.JSFormatType.TIME)) {

			// The true argument makes the time picker use the 24-hour view.
			TimePickerDialog dialog = new TimePickerDialog(context, this, hourOfDay, calendar.get(Calendar.MINUTE),
					true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		// Default to DatePicker 
		else
			new DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

}
