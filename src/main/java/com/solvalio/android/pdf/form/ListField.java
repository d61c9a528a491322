package com.solvalio.android.pdf.form;

/** A list box: a choice field without the Combo flag. */
public interface ListField extends ChoiceField {
}
