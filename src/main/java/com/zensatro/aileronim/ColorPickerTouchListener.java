/*
 * Touch handler for the color picker: any touch hides it, and returning true consumes the event so
 * it goes no further.
 */
package com.zensatro.aileronim;

import android.view.MotionEvent;
import android.view.View;

final class ColorPickerTouchListener implements View.OnTouchListener {

	final AileronIM owner;

	ColorPickerTouchListener(AileronIM owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		owner.colorPicker.setVisibility(View.GONE);
		return true;
	}
}
