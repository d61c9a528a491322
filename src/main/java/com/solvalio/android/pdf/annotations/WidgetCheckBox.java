package com.solvalio.android.pdf.annotations;

/** A check box widget. */
public interface WidgetCheckBox extends WidgetButton {
}
