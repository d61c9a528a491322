package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;

/** A widget annotation: the look of a form field on a page (PDF 1.7, 12.5.6.19). */
public interface Widget extends Annotation {
	FormField getField();

	void setField(FormField field);

	String getAppearanceState();

	void setAppearanceState(String state);

	int getBackground();

	void setBackground(int rgb);

	int getBorderColor();

	void setBorderColor(int rgb);

	String getCaption();

	void setCaption(String caption);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getHorzTextAlign();

	boolean isEditable();
}
