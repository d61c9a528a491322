package com.solvalio.android.pdf.annotations;

/** A list box widget. */
public interface WidgetList extends Widget {
}
