package com.solvalio.android.pdf.annotations;

/** A push button widget. */
public interface WidgetPushButton extends WidgetButton {
}
