package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Vector;

/**
 * An optional content group as the layer manager holds it: its dictionary, name and state.
 * Layers of a radio-button group (RBGroups) turn the others of the group off when turned on.
 */
public class OptionalLayer implements Layer {
	private final PdfReference dictionary;
	private final String name;
	private boolean visible;
	private Vector radioGroup;

	/** state: 1 on, 0 off. */
	public OptionalLayer(PdfReference dictionary, String name, int state) {
		this.dictionary = dictionary;
		this.name = name;
		this.visible = state != 0;
	}

	/** The reference to the group's dictionary (null for a direct one). */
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
		this.visible = visible;
		if (visible && radioGroup != null)
			for (Object o : radioGroup)
				if (o != this)
					((OptionalLayer) o).visible = false;
	}

	public void setRadioGroup(Vector group) {
		radioGroup = group;
	}
}
