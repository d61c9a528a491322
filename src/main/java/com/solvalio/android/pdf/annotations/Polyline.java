package com.solvalio.android.pdf.annotations;

/** A polyline annotation (PolyLine). */
public interface Polyline extends Annotation {
}
