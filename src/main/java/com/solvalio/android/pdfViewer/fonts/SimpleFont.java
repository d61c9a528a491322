package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A font with single-byte codes (Type1, MMType1, TrueType; PDF 1.7, 9.6): each code has a glyph
 * of the font program, chosen through the font's encoding, and a width.
 */
class SimpleFont extends FontMetrics {
	private final GlyphProgram program;
	private final int[] glyphs = new int[256];
	private final float[] widths = new float[256];
	private final char[] unicode;

	/**
	 * names and unicode: the glyph name and character of each code (from the encoding);
	 * widths: the width of each code, NaN where the program's advance is to be used.
	 */
	SimpleFont(String baseFont, GlyphProgram program, String[] names, char[] unicode, float[] widths, boolean symbolic) {
		super(baseFont);
		this.program = program;
		this.unicode = unicode;
		for (int code = 0; code < 256; code++) {
			glyphs[code] = program.glyphFor(code, names[code], unicode[code], symbolic);
			this.widths[code] = Float.isNaN(widths[code]) ? program.getAdvance(glyphs[code]) : widths[code];
		}
	}

	void setVerticalMetrics(int ascent, int descent) {
		this.ascent = ascent;
		this.descent = descent;
	}

	@Override
	protected String codeText(int code) {
		return unicode[code] != 0 ? String.valueOf(unicode[code]) : null;
	}

	@Override
	protected float getWidth(int code) {
		return widths[code];
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, Paint paint) {
		program.draw(canvas, glyphs[code], paint);
	}

	@Override
	protected Path getGlyphPath(int code) {
		return program.getPath(glyphs[code]);
	}
}
