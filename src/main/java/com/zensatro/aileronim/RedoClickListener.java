/*
 * Forwards a tap on the redo button to the owner's strokeHistory.redo(), changing nothing else.
 */
package com.zensatro.aileronim;

import android.view.View;

final class RedoClickListener implements View.OnClickListener {

	final AileronIM owner;

	RedoClickListener(AileronIM owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.strokeHistory.redo();
	}
}
