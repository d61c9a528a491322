package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Path;

/** Gives the outlines of other glyphs of a font, for accented characters (seac). */
public interface GlyphPathSource {
	/** Adds the outline of the font's glyph for a character (in the font's units) to the path. */
	void appendGlyph(char unicode, Path path);
}
