package com.solvalio.android.pdf.annotations;

/** A signature field widget. */
public interface WidgetSignature extends Widget {
}
