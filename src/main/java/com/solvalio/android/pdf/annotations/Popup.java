package com.solvalio.android.pdf.annotations;

/** A popup annotation: the window of another annotation's text (Popup). */
public interface Popup extends Annotation {
	boolean isOpen();

	void setOpen(boolean open);
}
