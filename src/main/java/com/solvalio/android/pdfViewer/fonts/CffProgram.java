/*
 * Wraps a parsed charstring font as a GlyphProgram. Outlines come from CffFontData.getOutline and
 * are scaled by the font's scale into 1000-unit glyph space. The width that getOutline returns is
 * stored, scaled the same way, as the glyph's advance. getAdvance fills an advance by forcing the
 * outline through the cached getPath. The program passes itself to getOutline as the
 * GlyphPathSource whose appendGlyph adds the glyph of a character's standard name.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdfViewer.fonts.charstring.CffFontData;
import com.solvalio.android.pdfViewer.fonts.charstring.GlyphPathSource;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphNames;

/**
 * Glyphs of a charstring font program (CFF or Type 1), drawn by CharStringInterpreter and
 * found by glyph name, by the program's built-in encoding, or by CID.
 */
class CffProgram extends GlyphProgram implements GlyphPathSource {
	private final CffFontData font;
	private final float[] advances;

	CffProgram(CffFontData font) {
		this.font = font;
		advances = new float[font.getGlyphCount()];
		// NaN marks an advance not yet known, as distinct from a real width of 0.
		java.util.Arrays.fill(advances, Float.NaN);
	}

	@Override
	protected Path outline(int glyph) {
		Path p = new Path();
		try {
			int width = font.getOutline(glyph, p, this);
			// If getOutline throws, the advance stays NaN and the path keeps whatever was added
			// before the failure.
			if (glyph >= 0 && glyph < advances.length)
				advances[glyph] = width * font.getScale();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		Matrix m = new Matrix();
		m.setScale(font.getScale(), font.getScale());
		p.transform(m);
		return p;
	}

	@Override
	float getAdvance(int glyph) {
		if (glyph < 0 || glyph >= advances.length)
			return 0;
		// Building the outline records the advance. getPath caches even a failed outline, so such
		// a glyph then gives 0 without a retry.
		if (Float.isNaN(advances[glyph]))
			getPath(glyph);
		return Float.isNaN(advances[glyph]) ? 0 : advances[glyph];
	}

	@Override
	int glyphFor(int code, String name, char unicode, boolean symbolic) {
		// Glyphs are looked up by name, then by the built-in encoding when there is no name, then
		// by the character's standard name, then by code. A glyph still not found becomes 0; for
		// example, code 65 with no name goes to glyphForCode(65) first.
		int g = font.glyphNamed(name);
		if (g < 0 && name == null)
			g = font.glyphForCode(code);
		if (g < 0 && unicode != 0)
			g = font.glyphNamed(GlyphNames.nameOf(unicode));
		if (g < 0)
			g = font.glyphForCode(code);
		return Math.max(g, 0);
	}

	@Override
	int glyphForCid(int cid) {
		return font.glyphForCid(cid);
	}

	@Override
	public void appendGlyph(char unicode, Path path) {
		int g = font.glyphNamed(GlyphNames.nameOf(unicode));
		// Skips glyph 0 as well as a name not found. The outline is added in font units, without
		// the scale that outline applies.
		if (g > 0) {
			try {
				font.getOutline(g, path, this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}
