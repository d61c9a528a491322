package com.solvalio.notes.views.annotcomps;

/** An annotation component that a long press offers the annotation menu for (properties, copy, delete). */
public interface AnnotComponentHideable {
}
