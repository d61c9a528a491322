package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer read from an optional-content group dictionary. Turning on a layer of a radio-button
 * group turns the others of the group off.
 */
public class OptionalLayer implements Layer {
	private final PdfReference dictionary;
	private final String name;
	private boolean visible;
	private Vector radioGroup;
	private final CopyOnWriteArrayList<LayerListener> listeners = new CopyOnWriteArrayList<LayerListener>();

	/** state: 1 on, 0 off. */
	public OptionalLayer(PdfReference dictionary, String name, int state) {
		this.dictionary = dictionary;
		this.name = name;
		this.visible = state != 0;
	}

	/** The reference of the group's dictionary (what an /OC entry points to). */
	public PdfReference getDictionary() {
		return dictionary;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && radioGroup != null)
			for (Object other : radioGroup)
				if (other != this)
					((OptionalLayer) other).switchTo(false);
		switchTo(visible);
	}

	private void switchTo(boolean on) {
		if (visible == on)
			return;
		visible = on;
		for (LayerListener l : listeners)
			l.stateChanged(this, on);
	}

	@Override
	public void addLayerListener(LayerListener listener) {
		listeners.addIfAbsent(listener);
	}

	@Override
	public void removeLayerListener(LayerListener listener) {
		listeners.remove(listener);
	}

	public void setRadioGroup(Vector group) {
		radioGroup = group;
	}
}
