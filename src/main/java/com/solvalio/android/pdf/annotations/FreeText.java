package com.solvalio.android.pdf.annotations;

/** A free text annotation (FreeText). */
public interface FreeText extends Annotation {
}
