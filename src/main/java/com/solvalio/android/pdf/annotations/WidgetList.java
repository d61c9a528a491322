package com.solvalio.android.pdf.annotations;

/** A list box widget. */
public interface WidgetList extends Widget {

	/** Whether the widget keeps an appearance of its own that the field's values do not rebuild. */
	boolean isCustomAppearance();
}
