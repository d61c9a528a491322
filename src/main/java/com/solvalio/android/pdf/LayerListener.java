package com.solvalio.android.pdf;

/** Told when a layer is switched on or off. */
public interface LayerListener {
	void stateChanged(Layer layer, boolean visible);
}
