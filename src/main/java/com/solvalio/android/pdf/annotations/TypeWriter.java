package com.solvalio.android.pdf.annotations;

/** A typewriter annotation: free text that grows with its text (FreeText, intent FreeTextTypeWriter). */
public interface TypeWriter extends Annotation {
}
