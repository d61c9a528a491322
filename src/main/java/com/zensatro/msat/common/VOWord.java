package com.zensatro.msat.common;

/** A recognized word kept with the strokes of a {@link com.zensatro.msat.undo.StrokeStore}. */
public final class VOWord {
}
