package com.solvalio.android.pdf.annotations;

/** A polygon annotation, also drawn as a cloud (Polygon). */
public interface Polygon extends Annotation {
}
