package com.solvalio.viewer.listeners;

/** Told of what happens to the viewer's document: opened, saved, zoomed. */
public interface DocumentListener {
	void documentOpened();

	/** The document was saved; path is where it was read from before. */
	void documentSaved(String path);

	/** The zoom changed (1 = a point a pixel). */
	void zoomChanged(float zoomScale);

	/** Another document is about to be loaded. */
	default void beforeDocumentLoad() {
	}
}
