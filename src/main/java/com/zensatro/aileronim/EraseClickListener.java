/*
 * Click handler for the erase box: hides the color picker, switches ink capture to erasing mode,
 * and checks erase while unchecking draw, so the next gesture removes ink instead of adding it.
 */
package com.zensatro.aileronim;

import android.view.View;
import android.widget.CheckBox;

import com.zensatro.msat.inkcapture.InkCaptureView;

final class EraseClickListener implements View.OnClickListener {

	final AileronIM owner;
	final private CheckBox eraseButton;
	final private CheckBox drawButton;

	EraseClickListener(AileronIM owner, CheckBox eraseButton,
			CheckBox drawButton) {
		this.owner = owner;
		this.eraseButton = eraseButton;
		this.drawButton = drawButton;
	}

	@Override
	public void onClick(View view) {
		owner.colorPicker.setVisibility(View.GONE);
		owner.inkCaptureView.setMode(InkCaptureView.InkMode.ERASING);
		this.eraseButton.setChecked(true);
		this.drawButton.setChecked(false);
	}
}
