package com.solvalio.android.pdf.annotations;

/** A rubber stamp annotation (Stamp). */
public interface RubberStamp extends Annotation {
}
