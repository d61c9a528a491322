package com.solvalio.android.pdf.annotations;

/** A line annotation (Line). */
public interface Line extends Annotation {
}
