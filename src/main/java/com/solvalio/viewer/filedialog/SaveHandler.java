package com.solvalio.viewer.filedialog;

import android.app.Activity;

/**
 * What the save dialogs hand the chosen file to: the viewer's DocumentController, or a host that saves the
 * document itself.
 */
public interface SaveHandler {
	/** The activity the dialogs and their messages belong to. */
	Activity getActivity();

	/** Saves the document to the given path. */
	void saveToPath(String path);
}
