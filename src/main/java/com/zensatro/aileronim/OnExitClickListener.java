/*
 * Callback that ExitClickListener runs with the panel when its home button is clicked.
 */
package com.zensatro.aileronim;

public interface OnExitClickListener {
	void onExitClick(AileronIM source);
}
