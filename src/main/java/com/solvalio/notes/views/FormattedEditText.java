package com.solvalio.notes.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

/** A field for a whole number from min to max: what would leave that range cannot be typed. */
public class FormattedEditText extends EditText {
	public FormattedEditText(Context context, final int min, final int max) {
		super(context);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setSingleLine(true);
		setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
				if (text.length() == 0)
					return null;
				try {
					int v = Integer.parseInt(text);
					// a prefix of an allowed number may be typed on the way to it
					return v <= max && (v >= min || String.valueOf(min).length() > text.length()) ? null : "";
				} catch (NumberFormatException e) {
					return "";
				}
			}
		} });
	}
}
