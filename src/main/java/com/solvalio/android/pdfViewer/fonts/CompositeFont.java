/*
 * Draws Type0 text. toCodes splits strings by the CMap's codespace. getWidth turns each code into
 * a CID and looks it up in the table built from W, falling back to DW. glyph picks a glyph through
 * CIDToGIDMap or the program's CID lookup. In byUnicode mode it instead takes the code's first
 * ToUnicode character in the substitute program. That mode reads unicodeMap, which
 * FontFactory.getFont sets after construction.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Type0 font (PDF 1.7, 9.7): its CMap turns codes into CIDs, its CIDFont gives their widths
 * (W, DW) and glyphs (CIDToGIDMap for TrueType programs). Without a program, the characters
 * the ToUnicode CMap gives are drawn with a substitute.
 */
class CompositeFont extends FontMetrics {
	private final CMap encoding;
	private final GlyphProgram program;
	private final boolean byUnicode;
	private final int[] cidToGid;
	private final float defaultWidth;
	private final Map<Integer, Float> widths = new HashMap<Integer, Float>();

	CompositeFont(String baseFont, CMap encoding, GlyphProgram program, boolean byUnicode, int[] cidToGid,
			float defaultWidth, PdfArray w) throws PDFException {
		super(baseFont);
		this.encoding = encoding;
		this.program = program;
		this.byUnicode = byUnicode;
		this.cidToGid = cidToGid;
		this.defaultWidth = defaultWidth;
		// A W entry is either "c [w1 w2 ...]" for consecutive CIDs, or "first last w" for a range
		// with one width. For example, [1 [500 600] 10 12 250] gives CID 1 500, CID 2 600 and CIDs
		// 10-12 250. An incomplete entry at the end stops the loop.
		for (int i = 0; w != null && i + 1 < w.size();) {
			int first = w.resolveElement(i).intValue();
			PdfObject next = w.resolveElement(i + 1);
			if (next instanceof PdfArray) {
				PdfArray list = (PdfArray) next;
				for (int k = 0; k < list.size(); k++)
					widths.put(first + k, (float) list.resolveElement(k).doubleValue());
				i += 2;
			} else if (i + 2 < w.size()) {
				float width = (float) w.resolveElement(i + 2).doubleValue();
				// The 0x10000 cap bounds the loop for an oversized range.
				for (int c = first; c <= next.intValue() && c - first < 0x10000; c++)
					widths.put(c, width);
				i += 3;
			} else {
				break;
			}
		}
	}

	@Override
	protected int[] toCodes(char[] text) {
		return encoding.toCodes(text);
	}

	@Override
	protected boolean isWordSpace(int code) {
		return false;
	}

	@Override
	protected float getWidth(int code) {
		// Widths are keyed by CID, so the code goes through the CMap first, and a CID absent from
		// W takes DW.
		Float w = widths.get(encoding.toCid(code));
		return w != null ? w : defaultWidth;
	}

	private int glyph(int code) {
		if (byUnicode) {
			String s = unicodeMap != null ? unicodeMap.toUnicode(code) : null;
			// Only the first character of the ToUnicode text picks the glyph, passed as both code
			// and character with no name. With no map or no entry, the result is glyph 0.
			return s != null && s.length() > 0 ? program.glyphFor(s.charAt(0), null, s.charAt(0), false) : 0;
		}
		int cid = encoding.toCid(code);
		if (cidToGid != null)
			return cid < cidToGid.length ? cidToGid[cid] : 0;
		return program.glyphForCid(cid);
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, Paint paint) {
		int g = glyph(code);
		// In byUnicode mode, glyph 0 means the substitute has no glyph for the character, so
		// nothing is drawn; an embedded program still draws its glyph 0.
		if (g != 0 || !byUnicode)
			program.draw(canvas, g, paint);
	}

	@Override
	protected Path getGlyphPath(int code) {
		return program.getPath(glyph(code));
	}
}
