/*
 * Click handler for the home button: forwards the click to the panel's exit listener with the
 * source panel, and does nothing when no listener is set.
 */
package com.zensatro.aileronim;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {

	final AileronIM owner;
	final private AileronIM source;

	ExitClickListener(AileronIM owner, AileronIM source) {
		this.owner = owner;
		this.source = source;
	}

	@Override
	public void onClick(View view) {
		if (owner.exitClickListener != null) {
			owner.exitClickListener.onExitClick(source);
		}
	}
}
