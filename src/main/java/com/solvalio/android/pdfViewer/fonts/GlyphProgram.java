package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;

/**
 * The glyphs of a font program (embedded, or a copy standing for a standard font): their
 * outlines and advances in units of 1/1000 em, y upwards, and how character codes find them.
 */
abstract class GlyphProgram {
	private final Map<Integer, Path> paths = new HashMap<Integer, Path>();

	/** The outline of a glyph (not cached). */
	protected abstract Path outline(int glyph);

	abstract float getAdvance(int glyph);

	/**
	 * The glyph of a code of a simple font, which its encoding gives the glyph name and Unicode
	 * character of (either may be missing); 0 is the missing glyph.
	 */
	abstract int glyphFor(int code, String name, char unicode, boolean symbolic);

	/** The glyph of a CID of a CID-keyed font. */
	int glyphForCid(int cid) {
		return cid;
	}

	synchronized Path getPath(int glyph) {
		Path p = paths.get(glyph);
		if (p == null) {
			p = outline(glyph);
			paths.put(glyph, p);
		}
		return p;
	}

	/** Draws a glyph at the origin of the canvas (1000 units an em, y upwards). */
	void draw(Canvas canvas, int glyph, Paint paint) {
		Path p = getPath(glyph);
		if (!p.isEmpty())
			canvas.drawPath(p, paint);
	}
}
