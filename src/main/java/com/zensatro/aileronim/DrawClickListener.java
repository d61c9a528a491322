/*
 * Click handler for the draw box: hides the color picker, switches ink capture to drawing mode,
 * and checks draw while unchecking erase, so the next gesture adds a stroke.
 */
package com.zensatro.aileronim;

import android.view.View;
import android.widget.CheckBox;

import com.zensatro.msat.inkcapture.InkCaptureView;

final class DrawClickListener implements View.OnClickListener {
	final AileronIM owner;
	final private CheckBox eraseButton;
	final private CheckBox drawButton;

	DrawClickListener(AileronIM owner, CheckBox eraseButton,
			CheckBox drawButton) {
		this.owner = owner;
		this.eraseButton = eraseButton;
		this.drawButton = drawButton;
	}

	@Override
	public void onClick(View view) {
		owner.colorPicker.setVisibility(View.GONE);
		owner.inkCaptureView.setMode(InkCaptureView.InkMode.DRAWING);
		this.eraseButton.setChecked(false);
		this.drawButton.setChecked(true);
	}
}
