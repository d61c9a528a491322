package com.solvalio.android.pdf.annotations;

/** A caret annotation (Caret). */
public interface Caret extends Annotation {
}
