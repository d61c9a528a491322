package com.solvalio.android.pdf.annotations;

/** A check box widget. */
public interface WidgetCheckBox extends WidgetButton {
	/** Whether the box has a third, undecided state. */
	boolean supportsIndeterminate();
}
