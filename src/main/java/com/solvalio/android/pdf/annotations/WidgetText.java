package com.solvalio.android.pdf.annotations;

/** A text field widget. */
public interface WidgetText extends Widget {
	void setMaxLength(int maxLength);

	int getMaxLength();

	boolean isMultiLine();

	boolean isPassword();

	/** Whether the text is shown in MaxLen equal cells (the Comb flag). */
	boolean isCombFormat();

	boolean doNotScroll();

	/** The width of a string in the widget's font. */
	double stringWidth(String s);
}
