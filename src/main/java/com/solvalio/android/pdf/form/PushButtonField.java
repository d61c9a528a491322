package com.solvalio.android.pdf.form;

/** A push button (FT Btn with the Pushbutton flag): it has no value, only actions. */
public interface PushButtonField extends FormField {
}
