package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Vector;

/**
 * A layer read from an optional-content group dictionary. Turning on a layer of a radio-button
 * group turns the others of the group off.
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
					((OptionalLayer) other).visible = false;
		this.visible = visible;
	}

	public void setRadioGroup(Vector group) {
		radioGroup = group;
	}
}
