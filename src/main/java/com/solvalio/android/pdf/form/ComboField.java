package com.solvalio.android.pdf.form;

/** A combo box: a choice field with the Combo flag. */
public interface ComboField extends ChoiceField {
}
