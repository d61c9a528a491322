package com.solvalio.android.pdf;

/** Told when a layer (optional content group) is turned on or off. */
public interface LayerListener {
	void stateChanged(Layer layer, boolean visible);
}
