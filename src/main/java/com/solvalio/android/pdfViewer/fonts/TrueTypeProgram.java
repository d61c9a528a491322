package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Path;

/**
 * Glyphs of a TrueType program, found as PDF 1.7, 9.6.6.4 says: through the (3,1) Unicode cmap
 * for characters of the encoding, or the (3,0) symbol cmap (at code, or code + 0xF000...) and
 * the (1,0) Macintosh cmap for the codes themselves, then by glyph name in the post table.
 */
class TrueTypeProgram extends GlyphProgram {
	private final TrueTypeFontFile file;

	TrueTypeProgram(TrueTypeFontFile file) {
		this.file = file;
	}

	@Override
	protected Path outline(int glyph) {
		return file.getPath(glyph);
	}

	@Override
	float getAdvance(int glyph) {
		return file.getAdvance(glyph);
	}

	@Override
	int glyphFor(int code, String name, char unicode, boolean symbolic) {
		int g = 0;
		if (unicode != 0 && (!symbolic || !file.hasCmap(3, 0)))
			g = file.glyphFor(3, 1, unicode);
		if (g == 0 && file.hasCmap(3, 0))
			for (int base = 0; g == 0 && base <= 0xf200; base += base == 0 ? 0xf000 : 0x100)
				g = file.glyphFor(3, 0, base | code);
		if (g == 0 && file.hasCmap(1, 0))
			g = file.glyphFor(1, 0, code);
		if (g == 0 && name != null)
			g = Math.max(0, file.glyphNamed(name));
		if (g == 0 && unicode != 0)
			g = file.glyphFor(3, 1, unicode);
		return g;
	}
}
