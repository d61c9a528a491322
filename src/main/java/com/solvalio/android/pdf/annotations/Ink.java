package com.solvalio.android.pdf.annotations;

/** An ink annotation: free hand strokes (Ink). */
public interface Ink extends Annotation {
}
