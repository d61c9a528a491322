/*
 * Parses the sfnt table directory once, then reads every value straight from the byte array
 * through big-endian readers that return 0 past the end of the data. Character codes become glyph
 * numbers through the cmap subtables indexed in the constructor, or through the post table's
 * names, which are gathered on the first name lookup. getPath walks loca and glyf, recursing into
 * composite glyphs, builds quadratic contours in font units and finally scales the whole path by
 * 1000 / unitsPerEm. getAdvance reads hmtx with the same scale.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Path;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The glyph outlines of a TrueType font program (an embedded FontFile2, or a font file): the
 * tables head, maxp, loca, glyf, hmtx, cmap and post. Outlines and advances are given in
 * units of 1/1000 em, y upwards.
 */
class TrueTypeFontFile {
	/** The standard Macintosh glyph names, which post table indices below 258 stand for. */
	private static final String[] MAC_NAMES = (".notdef .null nonmarkingreturn space exclam quotedbl numbersign dollar percent ampersand "
			+ "quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two "
			+ "three four five six seven eight nine colon semicolon less equal greater question at A B C "
			+ "D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright "
			+ "asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft "
			+ "bar braceright asciitilde Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis "
			+ "aacute agrave acircumflex adieresis atilde aring ccedilla eacute egrave ecircumflex "
			+ "edieresis iacute igrave icircumflex idieresis ntilde oacute ograve ocircumflex odieresis "
			+ "otilde uacute ugrave ucircumflex udieresis dagger degree cent sterling section bullet "
			+ "paragraph germandbls registered copyright trademark acute dieresis notequal AE Oslash "
			+ "infinity plusminus lessequal greaterequal yen mu partialdiff summation product pi integral "
			+ "ordfeminine ordmasculine Omega ae oslash questiondown exclamdown logicalnot radical florin "
			+ "approxequal Delta guillemotleft guillemotright ellipsis nonbreakingspace Agrave Atilde "
			+ "Otilde OE oe endash emdash quotedblleft quotedblright quoteleft quoteright divide lozenge "
			+ "ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi fl daggerdbl "
			+ "periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute "
			+ "Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex apple Ograve "
			+ "Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla "
			+ "hungarumlaut ogonek caron Lslash lslash Scaron scaron Zcaron zcaron brokenbar Eth eth "
			+ "Yacute yacute Thorn thorn minus multiply onesuperior twosuperior threesuperior onehalf "
			+ "onequarter threequarters franc Gbreve gbreve Idotaccent Scedilla scedilla Cacute cacute "
			+ "Ccaron ccaron dcroat").split(" ");

	private final byte[] data;
	/**
	 * Each table tag mapped to {offset, length} from the table directory; a tag listed twice keeps
	 * its last record.
	 */
	private final Map<String, int[]> tables = new HashMap<String, int[]>();
	/**
	 * 1000 / unitsPerEm: with unitsPerEm 2048, one font unit is about 0.488 thousandths of an em.
	 */
	private final float scale;
	private final int numGlyphs;
	/**
	 * True when loca holds 32-bit offsets, false when it holds 16-bit offsets stored halved.
	 */
	private final boolean longLoca;
	/**
	 * cmap subtable offsets keyed by platform << 16 | encoding, so (3,1) is key 0x30001.
	 */
	private final Map<Long, Integer> cmaps = new HashMap<Long, Integer>();
	/**
	 * Glyph numbers by post table name; null until glyphNamed first runs, and empty if there is no
	 * format 2 post table.
	 */
	private Map<String, Integer> postNames;

	TrueTypeFontFile(byte[] data) throws IOException {
		this.data = data;
		// numTables sits at byte 4; the 16-byte table records start at byte 12, with the tag first
		// and the offset and length at +8 and +12.
		int n = u16(4);
		for (int i = 0; i < n; i++) {
			int rec = 12 + 16 * i;
			tables.put(new String(data, rec, 4, "ISO-8859-1"), new int[] { (int) u32(rec + 8), (int) u32(rec + 12) });
		}
		int[] head = table("head");
		if (head == null || table("glyf") == null || table("loca") == null)
			throw new IOException("Not a TrueType font with glyph outlines");
		// unitsPerEm is at byte 18 of head, and indexToLocFormat at byte 50.
		scale = 1000f / u16(head[0] + 18);
		longLoca = s16(head[0] + 50) != 0;
		int[] maxp = table("maxp");
		// Without maxp, numGlyphs stays 0, which turns off the upper glyph range check in
		// appendGlyph.
		numGlyphs = maxp != null ? u16(maxp[0] + 4) : 0;
		int[] cmap = table("cmap");
		if (cmap != null)
			for (int i = 0, count = u16(cmap[0] + 2); i < count; i++) {
				int rec = cmap[0] + 4 + 8 * i;
				cmaps.put((long) u16(rec) << 16 | u16(rec + 2), cmap[0] + (int) u32(rec + 4));
			}
	}

	private int[] table(String tag) {
		return tables.get(tag);
	}

	private int u8(int i) {
		return i < data.length ? data[i] & 0xff : 0;
	}

	private int u16(int i) {
		return u8(i) << 8 | u8(i + 1);
	}

	private int s16(int i) {
		return (short) u16(i);
	}

	private long u32(int i) {
		return (long) u16(i) << 16 | u16(i + 2);
	}

	boolean hasCmap(int platform, int encoding) {
		return cmaps.containsKey((long) platform << 16 | encoding);
	}

	/** The glyph of a character code in the (platform, encoding) cmap subtable; 0 if none. */
	int glyphFor(int platform, int encoding, int code) {
		Integer off = cmaps.get((long) platform << 16 | encoding);
		if (off == null)
			return 0;
		int o = off;
		// Dispatches on the subtable format; formats other than 0, 4, 6 and 12 map nothing.
		switch (u16(o)) {
		case 0:
			// Format 0 is a 256-byte glyph array after the 6-byte header.
			return code >= 0 && code < 256 ? u8(o + 6 + code) : 0;
		case 4: {
			// segCountX2 holds twice the segment count; the endCode array begins at +14 and is
			// followed by a pad word, then the startCode, idDelta and idRangeOffset arrays, each
			// segs words long.
			int segs = u16(o + 6) / 2;
			for (int i = 0; i < segs; i++) {
				int end = u16(o + 14 + 2 * i);
				// Segments are sorted by end code, so the first segment whose end reaches the code
				// is the only candidate; if its start is above the code, the code is unmapped.
				if (code > end)
					continue;
				int startAt = o + 16 + 2 * segs + 2 * i;
				int start = u16(startAt);
				if (code < start)
					return 0;
				int delta = u16(startAt + 2 * segs);
				int rangeAt = startAt + 4 * segs;
				int range = u16(rangeAt);
				// idRangeOffset 0: the glyph is code + idDelta mod 65536, e.g. code 0x41 with
				// delta 0xFFE3 gives glyph 0x24.
				if (range == 0)
					return (code + delta) & 0xffff;
				// Otherwise idRangeOffset counts bytes from its own position into glyphIdArray; a
				// 0 found there means no glyph, else idDelta is added to it.
				int g = u16(rangeAt + range + 2 * (code - start));
				return g == 0 ? 0 : (g + delta) & 0xffff;
			}
			return 0;
		}
		case 6: {
			int first = u16(o + 6), count = u16(o + 8);
			// Format 6 is a dense glyph array for codes first .. first + count - 1.
			return code >= first && code < first + count ? u16(o + 10 + 2 * (code - first)) : 0;
		}
		case 12: {
			// Format 12 holds groups of startCharCode, endCharCode and startGlyphID, 12 bytes each
			// after a 16-byte header; the glyph is startGlyphID plus the code's distance from
			// startCharCode.
			for (long i = 0, groups = u32(o + 12); i < groups; i++) {
				int g = o + 16 + 12 * (int) i;
				if (code >= u32(g) && code <= u32(g + 4))
					return (int) (u32(g + 8) + code - u32(g));
			}
			return 0;
		}
		default:
			return 0;
		}
	}

	/** The glyph named in the post table (format 2), or -1. */
	int glyphNamed(String name) {
		if (postNames == null) {
			postNames = new HashMap<String, Integer>();
			int[] post = table("post");
			// Only post format 2.0 (0x00020000) carries glyph names.
			if (post != null && u32(post[0]) == 0x20000) {
				// numGlyphs sits at +32 and is followed by one name index per glyph; after the
				// index array come Pascal strings (a length byte, then the text) up to the end of
				// the table.
				int count = u16(post[0] + 32);
				int at = post[0] + 34 + 2 * count;
				java.util.List<String> extra = new java.util.ArrayList<String>();
				while (at < post[0] + post[1]) {
					int len = u8(at);
					extra.add(new String(data, at + 1, Math.min(len, data.length - at - 1), java.nio.charset.StandardCharsets.ISO_8859_1));
					at += len + 1;
				}
				for (int g = 0; g < count; g++) {
					int idx = u16(post[0] + 34 + 2 * g);
					// Indices below 258 name a standard Macintosh glyph, higher ones the (index -
					// 258)th string; a name shared by several glyphs keeps the last of them.
					if (idx < 258)
						postNames.put(MAC_NAMES[idx], g);
					else if (idx - 258 < extra.size())
						postNames.put(extra.get(idx - 258), g);
				}
			}
		}
		Integer g = postNames.get(name);
		return g != null ? g : -1;
	}

	/** The advance width of a glyph. */
	float getAdvance(int gid) {
		int[] hhea = table("hhea"), hmtx = table("hmtx");
		if (hhea == null || hmtx == null)
			return 0;
		// numberOfHMetrics: glyphs past the last long metric reuse its advance, so gid is clamped
		// to metrics - 1.
		int metrics = u16(hhea[0] + 34);
		int i = Math.min(gid, metrics - 1);
		// Each long metric is 4 bytes, with the advance first.
		return u16(hmtx[0] + 4 * i) * scale;
	}

	private int glyphOffset(int gid) {
		int[] loca = table("loca");
		// Short loca entries store offset / 2, hence the doubling; a glyph's data ends where the
		// next glyph's begins.
		return longLoca ? (int) u32(loca[0] + 4 * gid) : 2 * u16(loca[0] + 2 * gid);
	}

	/** The outline of a glyph (empty for glyphs without one). */
	Path getPath(int gid) {
		Path path = new Path();
		// Outlines are built in font units and scaled once here, so component offsets, which are
		// also in font units, need no scaling of their own.
		appendGlyph(gid, path, 0);
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		path.transform(m);
		return path;
	}

	private void appendGlyph(int gid, Path path, int depth) {
		// Negative or out-of-range glyph numbers and composite nesting deeper than 8 levels add
		// nothing, which also stops composites that refer back to themselves.
		if (gid < 0 || (numGlyphs > 0 && gid >= numGlyphs) || depth > 8)
			return;
		int start = glyphOffset(gid), end = glyphOffset(gid + 1);
		// An empty loca range marks a glyph without an outline, such as a space.
		if (end <= start)
			return;
		int g = table("glyf")[0] + start;
		// numberOfContours: a negative value means a composite glyph, whose component records
		// follow the 10-byte header.
		int contours = s16(g);
		if (contours >= 0)
			appendSimple(g, contours, path);
		else
			appendComposite(g + 10, path, depth);
	}

	private void appendSimple(int g, int contours, Path path) {
		int[] ends = new int[contours];
		for (int i = 0; i < contours; i++)
			ends[i] = u16(g + 10 + 2 * i);
		// The last contour's end point index plus one is the point count.
		int points = contours > 0 ? ends[contours - 1] + 1 : 0;
		int at = g + 10 + 2 * contours;
		// Skips the instruction length word and the hinting instructions.
		at += 2 + u16(at);
		int[] flags = new int[points];
		for (int i = 0; i < points;) {
			int f = u8(at++);
			flags[i++] = f;
			// Flag bit 8 (repeat): the next byte tells how many more points share this flag.
			if ((f & 8) != 0)
				for (int r = u8(at++); r > 0 && i < points; r--)
					flags[i++] = f;
		}
		int[] xs = new int[points], ys = new int[points];
		// x coordinates use flag bits 2 (one byte) and 16 (sign or same), y uses 4 and 32; the y
		// data starts where the x data ended.
		at = readCoordinates(flags, xs, at, 2, 16);
		readCoordinates(flags, ys, at, 4, 32);
		int first = 0;
		for (int c = 0; c < contours; c++) {
			appendContour(path, xs, ys, flags, first, ends[c]);
			first = ends[c] + 1;
		}
	}

	private int readCoordinates(int[] flags, int[] values, int at, int shortBit, int sameBit) {
		int v = 0;
		for (int i = 0; i < flags.length; i++) {
			int f = flags[i];
			// Short flag: one unsigned byte, positive when the same bit is set. Not short with the
			// same bit set: the coordinate repeats the previous one; otherwise a signed 16-bit
			// delta follows. Values accumulate from 0.
			if ((f & shortBit) != 0)
				v += (f & sameBit) != 0 ? u8(at++) : -u8(at++);
			else if ((f & sameBit) == 0) {
				v += s16(at);
				at += 2;
			}
			values[i] = v;
		}
		return at;
	}

	/** One contour of quadratic segments; off-curve points in a row have implied on-curve midpoints. */
	private static void appendContour(Path path, int[] xs, int[] ys, int[] flags, int first, int last) {
		int n = last - first + 1;
		if (n <= 0)
			return;
		int startIdx = -1;
		for (int i = 0; i < n; i++)
			if ((flags[first + i] & 1) != 0) {
				startIdx = i;
				break;
			}
		float sx, sy;
		// With no on-curve point, the contour starts at the midpoint of its last and first points,
		// and startIdx = n - 1 makes the loop begin at the first point; four off-curve points
		// P0..P3 give quads through each, ending at the midpoints, and a last quad back to the
		// start.
		if (startIdx < 0) {
			sx = (xs[first] + xs[last]) / 2f;
			sy = (ys[first] + ys[last]) / 2f;
			startIdx = n - 1;
			path.moveTo(sx, sy);
		} else {
			sx = xs[first + startIdx];
			sy = ys[first + startIdx];
			path.moveTo(sx, sy);
		}
		float cx = 0, cy = 0;
		boolean pending = false;
		// Visits every point once in order after the start and ends on the start point itself,
		// which closes the contour with a line or quad when that point is on-curve.
		for (int k = 1; k <= last - first + 1; k++) {
			int i = first + (startIdx + k) % (last - first + 1);
			float x = xs[i], y = ys[i];
			boolean on = (flags[i] & 1) != 0;
			if (on) {
				if (pending)
					path.quadTo(cx, cy, x, y);
				else
					path.lineTo(x, y);
				pending = false;
			} else {
				// Two off-curve points in a row: their implied on-curve midpoint ends the pending
				// quad.
				if (pending)
					path.quadTo(cx, cy, (cx + x) / 2, (cy + y) / 2);
				cx = x;
				cy = y;
				pending = true;
			}
		}
		// A trailing off-curve point closes back to the start with a quad.
		if (pending)
			path.quadTo(cx, cy, sx, sy);
		path.close();
	}

	private void appendComposite(int at, Path path, int depth) {
		int flags;
		// Component records repeat while flag 0x20 is set.
		do {
			flags = u16(at);
			int gid = u16(at + 2);
			at += 4;
			float dx, dy;
			// Flag bit 1: the arguments are 16-bit words; otherwise they are signed bytes.
			if ((flags & 1) != 0) {
				dx = s16(at);
				dy = s16(at + 2);
				at += 4;
			} else {
				dx = (byte) u8(at);
				dy = (byte) u8(at + 1);
				at += 2;
			}
			// Without flag bit 2 the arguments are point numbers rather than offsets; they are not
			// matched, and the component is placed unshifted.
			if ((flags & 2) == 0)
				dx = dy = 0;
			float a = 1, b = 0, c = 0, d = 1;
			// Flag 8 gives one F2Dot14 scale, 0x40 separate x and y scales, 0x80 a 2 by 2 matrix;
			// 16384 stands for 1.0.
			if ((flags & 8) != 0) {
				a = d = s16(at) / 16384f;
				at += 2;
			} else if ((flags & 0x40) != 0) {
				a = s16(at) / 16384f;
				d = s16(at + 2) / 16384f;
				at += 4;
			} else if ((flags & 0x80) != 0) {
				a = s16(at) / 16384f;
				b = s16(at + 2) / 16384f;
				c = s16(at + 4) / 16384f;
				d = s16(at + 6) / 16384f;
				at += 8;
			}
			Path part = new Path();
			appendGlyph(gid, part, depth + 1);
			Matrix m = new Matrix();
			// Row-major 3x3 matrix: x' = a x + c y + dx, y' = b x + d y + dy.
			m.setValues(new float[] { a, c, dx, b, d, dy, 0, 0, 1 });
			part.transform(m);
			path.addPath(part);
		} while ((flags & 0x20) != 0);
	}
}
