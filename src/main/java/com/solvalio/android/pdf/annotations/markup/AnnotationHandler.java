package com.solvalio.android.pdf.annotations.markup;

/**
 * The host's object that takes care of how an annotation is shown (set with
 * ActionAnnotation.setAppearanceHandler and read back with getAppearanceHandler).
 */
public interface AnnotationHandler {
}
