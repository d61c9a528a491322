package com.solvalio.notes.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NoClickSpinner extends Spinner {

	public NoClickSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Clicks are swallowed so the spinner never opens its own drop-down
	@Override
	public boolean performClick() {
		return true;
	}
}
