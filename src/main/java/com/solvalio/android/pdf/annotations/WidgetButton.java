package com.solvalio.android.pdf.annotations;

/** A button widget: its on state. */
public interface WidgetButton extends Widget {
	String getOnValue();

	void setOnValue(String value);
}
