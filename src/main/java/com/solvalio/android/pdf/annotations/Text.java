package com.solvalio.android.pdf.annotations;

/** A text note annotation (Text). */
public interface Text extends Annotation {
}
