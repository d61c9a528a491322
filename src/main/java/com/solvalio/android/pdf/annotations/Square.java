package com.solvalio.android.pdf.annotations;

/** A square or circle annotation (Square, Circle). */
public interface Square extends Annotation {
}
