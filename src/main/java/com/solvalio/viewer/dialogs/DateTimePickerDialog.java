/*
 * Builds an AlertDialog whose view is a scroll view holding a date picker above a 24-hour time
 * picker, both preset from the constructor's values. The dialog itself listens to the OK button.
 * Cancel gets a null listener, so it only closes the dialog. onClick passes the pickers' values on
 * only for OK, and only when a listener was given.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

/**
 * A date picker and a 24-hour time picker in one dialog; OK hands the chosen date and time to the listener,
 * Cancel drops them.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/** Receives the date and time (month 0-11, hour 0-23) when the user presses OK. */
	public interface DateTimeSetListener {
		void onDateTimeChanged(int year, int month, int day, int hour, int minute);
	}

	private final DateTimeSetListener listener;
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimePickerDialog(Context context, DateTimeSetListener listener, int year, int month, int day, int hour, int minute) {
		super(context);
		this.listener = listener;
		datePicker = new DatePicker(context);
		datePicker.updateDate(year, month, day);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setHour(hour);
		timePicker.setMinute(minute);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		// The scroll view keeps both pickers reachable on screens too short to show them together.
		ScrollView scroller = new ScrollView(context);
		scroller.addView(layout);
		setView(scroller);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Focus is cleared first, so a value still being typed into a picker's text box is
			// taken before the values are read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			listener.onDateTimeChanged(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(),
					timePicker.getMinute());
		}
	}
}
