/*
 * Long-click handler for the erase box: returns ink capture to drawing mode, checks draw, and
 * removes every stroke through the undo history; returning true consumes the long click so the
 * erase click handler does not also run.
 */
package com.zensatro.aileronim;

import android.view.View;
import android.widget.CheckBox;

import com.zensatro.msat.inkcapture.InkCaptureView;

final class EraseLongClickListener implements View.OnLongClickListener {

	final AileronIM owner;
	final private CheckBox eraseButton;
	final private CheckBox drawButton;

	EraseLongClickListener(AileronIM owner, CheckBox eraseButton,
			CheckBox drawButton) {
		this.owner = owner;
		this.eraseButton = eraseButton;
		this.drawButton = drawButton;
	}

	@Override
	public boolean onLongClick(View view) {
		owner.inkCaptureView.setMode(InkCaptureView.InkMode.DRAWING);
		this.eraseButton.setChecked(false);
		this.drawButton.setChecked(true);
		owner.strokeHistory.removeAllStrokes();
		return true;
	}
}
