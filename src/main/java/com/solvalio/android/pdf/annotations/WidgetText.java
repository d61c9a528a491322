package com.solvalio.android.pdf.annotations;

/** A text field widget. */
public interface WidgetText extends Widget {
	void setMaxLength(int maxLength);
}
