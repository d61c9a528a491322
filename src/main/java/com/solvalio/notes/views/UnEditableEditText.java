package com.solvalio.notes.views;

import android.content.Context;
import android.widget.EditText;

/** A field that shows a value chosen elsewhere (a tap opens the choice): it cannot be typed into. */
public class UnEditableEditText extends EditText {
	public UnEditableEditText(Context context) {
		super(context);
		setKeyListener(null);
		setFocusable(false);
	}
}
