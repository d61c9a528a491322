/*
 * Click handler for the black color box: sets the shared stroker's color to black and checks only
 * the black box among the four color boxes, so they behave as one choice.
 */
package com.zensatro.aileronim;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

final class BlackColorClickListener implements View.OnClickListener {
	final AileronIM owner;
	final private CheckBox blackButton;
	final private CheckBox blueButton;
	final private CheckBox redButton;
	final private CheckBox greenButton;

	BlackColorClickListener(AileronIM owner, CheckBox black, CheckBox blue, CheckBox red, CheckBox green) {
		this.owner = owner;
		this.blackButton = black;
		this.blueButton = blue;
		this.redButton = red;
		this.greenButton = green;
	}

	@Override
	public void onClick(View view) {
		// Strokes captured after this click are stored with this color, since onInkCaptured reads
		// it from the stroker at capture time.
		owner.strokeStyle.setColor(Color.BLACK);
		blackButton.setChecked(true);
		blueButton.setChecked(false);
		redButton.setChecked(false);
		greenButton.setChecked(false);
	}
}
