package com.solvalio.android.pdf;

/** An optional-content group (a layer) of a document, shown or hidden. */
public interface Layer {
	String getName();

	boolean isVisible();

	void setVisible(boolean visible);

	void addLayerListener(LayerListener listener);

	void removeLayerListener(LayerListener listener);
}
