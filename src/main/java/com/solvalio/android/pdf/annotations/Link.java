package com.solvalio.android.pdf.annotations;

/** A link annotation (Link). */
public interface Link extends Annotation {
}
