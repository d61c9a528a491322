/*
 * Click handler for the blue color box: sets the shared stroker's color to blue and checks only
 * the blue box among the four color boxes, so they behave as one choice.
 */
package com.zensatro.aileronim;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

final class BlueColorClickListener implements View.OnClickListener {
	final AileronIM owner;
	final private CheckBox blackButton;
	final private CheckBox blueButton;
	final private CheckBox redButton;
	final private CheckBox greenButton;

	BlueColorClickListener(AileronIM owner, CheckBox black, CheckBox blue, CheckBox red, CheckBox green) {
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
		owner.strokeStyle.setColor(Color.BLUE);
		blackButton.setChecked(false);
		blueButton.setChecked(true);
		redButton.setChecked(false);
		greenButton.setChecked(false);
	}
}
