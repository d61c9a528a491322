/*
 * Handles a tap on the first width checkbox: sets the owner's strokeStyle width to widthOptions[0]
 * and leaves only the first of four boxes checked.
 */
package com.zensatro.aileronim;

import android.view.View;
import android.widget.CheckBox;

final class ThinWidthClickListener implements View.OnClickListener {
	final AileronIM owner;
	final private CheckBox widthButton1;
	final private CheckBox widthButton2;
	final private CheckBox widthButton3;
	final private CheckBox widthButton4;

	ThinWidthClickListener(AileronIM owner, CheckBox first, CheckBox second, CheckBox third, CheckBox fourth) {
		this.owner = owner;
		this.widthButton1 = first;
		this.widthButton2 = second;
		this.widthButton3 = third;
		this.widthButton4 = fourth;
	}

	@Override
	public void onClick(View view) {
		owner.strokeStyle.setWidth(AileronIM.widthOptions[0]);
		// Re-checked since the tap may have toggled it off; unchecking the others keeps exactly
		// one width shown.
		widthButton1.setChecked(true);
		widthButton2.setChecked(false);
		widthButton3.setChecked(false);
		widthButton4.setChecked(false);
	}
}
