/*
 * Forwards a tap on the undo button to the owner's strokeHistory.undo(), mirroring
 * RedoClickListener.
 */
package com.zensatro.aileronim;

import android.view.View;

final class UndoClickListener implements View.OnClickListener {

	final AileronIM owner;

	UndoClickListener(AileronIM owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.strokeHistory.undo();
	}
}
