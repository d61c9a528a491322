/*
 * Parses either CFF data (parseCff) or a Type 1 program (parseType1) into one form: a byte array
 * of charstrings with an offsets table, name and CID maps to glyph numbers, a 256-entry built-in
 * encoding, and subroutines and widths for each Font DICT. CFF structures are read in place; Type
 * 1 charstrings are decrypted and packed into a new array, while Type 1 subroutines stay encrypted
 * and their lenIV goes into subrKeys. getOutline picks a glyph's byte range and Font DICT and
 * hands them to CharStringInterpreter, which also reads the public arrays, all indexed by Font
 * DICT number.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Path;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A font program of charstrings, read from CFF data (Adobe TN 5176: FontFile3 Type1C and
 * CIDFontType0C, the CFF table of OpenType fonts) or from a Type 1 font (FontFile, Adobe Type 1
 * Font Format): its glyphs (charstrings with their names or CIDs), subroutines, widths and
 * built-in encoding. CharStringInterpreter draws the glyphs and reads the public fields.
 */
public class CffFontData {
	public int blendCount;
	public int[] blendValues = new int[0];
	/**
	 * Arrays indexed by Font DICT number; their single entries serve Type 1 fonts and CFF fonts
	 * that are not CID-keyed.
	 */
	public int[] nominalWidths = { 0 };
	public int[] defaultWidths = { 0 };
	public int[] originX = { 0 };
	public int[][] registry = { new int[32], new int[32], new int[32] };
	public SubroutineIndex[] localSubrs = { null };
	public SubroutineIndex globalSubrs;
	/** The lenIV of each font's local subroutines (-1: not encrypted). */
	public int[] subrKeys = { -1 };
	public int transientCount = 32;

	/**
	 * Split into the standard string array on first use; SIDs below 391 index it.
	 */
	private static final String STANDARD_STRINGS = ".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright "
			+ "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon "
			+ "semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z "
			+ "bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p "
			+ "q r s t u v w x y z braceleft bar braceright asciitilde exclamdown cent sterling fraction yen florin "
			+ "section currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl endash "
			+ "dagger daggerdbl periodcentered paragraph bullet quotesinglbase quotedblbase quotedblright "
			+ "guillemotright ellipsis perthousand questiondown grave acute circumflex tilde macron breve dotaccent "
			+ "dieresis ring cedilla hungarumlaut ogonek caron emdash AE ordfeminine Lslash Oslash OE ordmasculine "
			+ "ae dotlessi lslash oslash oe germandbls onesuperior logicalnot mu trademark Eth onehalf plusminus "
			+ "Thorn onequarter divide brokenbar degree thorn threequarters twosuperior registered minus eth "
			+ "multiply threesuperior copyright Aacute Acircumflex Adieresis Agrave Aring Atilde Ccedilla Eacute "
			+ "Ecircumflex Edieresis Egrave Iacute Icircumflex Idieresis Igrave Ntilde Oacute Ocircumflex Odieresis "
			+ "Ograve Otilde Scaron Uacute Ucircumflex Udieresis Ugrave Yacute Ydieresis Zcaron aacute acircumflex "
			+ "adieresis agrave aring atilde ccedilla eacute ecircumflex edieresis egrave iacute icircumflex "
			+ "idieresis igrave ntilde oacute ocircumflex odieresis ograve otilde scaron uacute ucircumflex "
			+ "udieresis ugrave yacute ydieresis zcaron exclamsmall Hungarumlautsmall dollaroldstyle dollarsuperior "
			+ "ampersandsmall Acutesmall parenleftsuperior parenrightsuperior twodotenleader onedotenleader "
			+ "zerooldstyle oneoldstyle twooldstyle threeoldstyle fouroldstyle fiveoldstyle sixoldstyle "
			+ "sevenoldstyle eightoldstyle nineoldstyle commasuperior threequartersemdash periodsuperior "
			+ "questionsmall asuperior bsuperior centsuperior dsuperior esuperior isuperior lsuperior msuperior "
			+ "nsuperior osuperior rsuperior ssuperior tsuperior ff ffi ffl parenleftinferior parenrightinferior "
			+ "Circumflexsmall hyphensuperior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall "
			+ "Ismall Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall "
			+ "Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall exclamdownsmall centoldstyle "
			+ "Lslashsmall Scaronsmall Zcaronsmall Dieresissmall Brevesmall Caronsmall Dotaccentsmall Macronsmall "
			+ "figuredash hypheninferior Ogoneksmall Ringsmall Cedillasmall questiondownsmall oneeighth "
			+ "threeeighths fiveeighths seveneighths onethird twothirds zerosuperior foursuperior fivesuperior "
			+ "sixsuperior sevensuperior eightsuperior ninesuperior zeroinferior oneinferior twoinferior "
			+ "threeinferior fourinferior fiveinferior sixinferior seveninferior eightinferior nineinferior "
			+ "centinferior dollarinferior periodinferior commainferior Agravesmall Aacutesmall Acircumflexsmall "
			+ "Atildesmall Adieresissmall Aringsmall AEsmall Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall "
			+ "Edieresissmall Igravesmall Iacutesmall Icircumflexsmall Idieresissmall Ethsmall Ntildesmall "
			+ "Ogravesmall Oacutesmall Ocircumflexsmall Otildesmall Odieresissmall OEsmall Oslashsmall Ugravesmall "
			+ "Uacutesmall Ucircumflexsmall Udieresissmall Yacutesmall Thornsmall Ydieresissmall 001.000 001.001 "
			+ "001.002 001.003 Black Bold Book Light Medium Regular Roman Semibold ";
	private static String[] standardStrings;

	private byte[] data;
	/**
	 * The start offset of each charstring in data, plus one trailing end offset, so glyph g spans
	 * charStrings[g] .. charStrings[g + 1].
	 */
	private int[] charStrings;
	/**
	 * Charstring type handed to the interpreter: 2 for CFF, 1 for Type 1.
	 */
	private int type = 2;
	/**
	 * The Font DICT number of each glyph; null unless the font is CID-keyed and has a Font DICT
	 * INDEX.
	 */
	private int[] fdSelect;
	private final Map<String, Integer> byName = new HashMap<String, Integer>();
	private final Map<Integer, Integer> byCid = new HashMap<Integer, Integer>();
	private String[] glyphNames;
	/**
	 * The glyph number of each code 0..255, -1 where unmapped; stays null for CID-keyed fonts.
	 */
	private int[] encoding;
	private float scale = 1;
	private boolean cidKeyed;

	public int getGlyphCount() {
		// The final entry of charStrings is an end offset, not a glyph.
		return charStrings.length - 1;
	}

	/** 1000 times the font matrix's scale: font units to 1/1000 em. */
	public float getScale() {
		return scale;
	}

	/** The glyph of a name, or -1. */
	public int glyphNamed(String name) {
		Integer g = name != null ? byName.get(name) : null;
		return g != null ? g : -1;
	}

	/** The glyph of a CID (CID-keyed fonts; otherwise the CID is the glyph number). */
	public int glyphForCid(int cid) {
		if (!cidKeyed)
			return cid;
		Integer g = byCid.get(cid);
		return g != null ? g : 0;
	}

	/** The glyph the font's built-in encoding gives a code, or -1. */
	public int glyphForCode(int code) {
		return encoding != null && code >= 0 && code < 256 ? encoding[code] : -1;
	}

	/** Adds a glyph's outline (font units) to the path and returns its advance width. */
	public int getOutline(int gid, Path path, GlyphPathSource accents) throws Exception {
		if (gid < 0 || gid >= getGlyphCount())
			return 0;
		int off = charStrings[gid], len = charStrings[gid + 1] - off;
		// A Font DICT number beyond the local subroutine entries falls back to the last entry.
		int fd = fdSelect != null && gid < fdSelect.length ? fdSelect[gid] : 0;
		return new CharStringInterpreter(data, len, off, type, Math.min(fd, localSubrs.length - 1), this, accents)
				.decodeGlyph(path, type);
	}

	// ---- CFF

	private static int u8(byte[] d, int i) {
		return i < d.length ? d[i] & 0xff : 0;
	}

	private static int u16(byte[] d, int i) {
		return u8(d, i) << 8 | u8(d, i + 1);
	}

	/**
	 * Big-endian integer of size bytes, as CFF offsets of offSize 1..4 are stored.
	 */
	private static int offset(byte[] d, int i, int size) {
		int v = 0;
		for (int k = 0; k < size; k++)
			v = v << 8 | u8(d, i + k);
		return v;
	}

	/** The absolute start of each item of the INDEX at pos, and the end (the last entry). */
	private static int[] index(byte[] d, int pos) {
		// An INDEX is a 2-byte count, an offSize byte, count + 1 offsets and then the data.
		// Offsets count from the byte before the data, hence base: with count 2 and offSize 1 at
		// 100, the offsets sit at 103..105, base is 105, and offset 1 is byte 106. The last entry,
		// the end of the data, is where the next structure starts.
		int count = u16(d, pos);
		// An empty INDEX is only its count word, so its end is pos + 2.
		if (count == 0)
			return new int[] { pos + 2 };
		int size = u8(d, pos + 2);
		int base = pos + 2 + (count + 1) * size;
		int[] starts = new int[count + 1];
		for (int i = 0; i <= count; i++)
			starts[i] = base + offset(d, pos + 3 + i * size, size);
		return starts;
	}

	/** The operands of each operator of a DICT (escaped operators as 1200 + op). */
	private static Map<Integer, double[]> dict(byte[] d, int start, int end) {
		Map<Integer, double[]> m = new HashMap<Integer, double[]>();
		List<Double> ops = new ArrayList<Double>();
		for (int i = start; i < end && i < d.length;) {
			// Bytes 0..21 are operators and store the operands gathered since the previous
			// operator; a repeated operator keeps its later operands. 28 reads a signed 16-bit
			// integer, 29 a 32-bit one.
			int b = u8(d, i++);
			if (b <= 21) {
				int op = b == 12 ? 1200 + u8(d, i++) : b;
				double[] v = new double[ops.size()];
				for (int k = 0; k < v.length; k++)
					v[k] = ops.get(k);
				m.put(op, v);
				ops.clear();
			} else if (b == 28) {
				ops.add((double) (short) u16(d, i));
				i += 2;
			} else if (b == 29) {
				ops.add((double) offset(d, i, 4));
				i += 4;
			} else if (b == 30) {
				// 30 reads a real as nibbles: 0-9 are digits, then a decimal point, E, E-, minus,
				// and 15 ends it; bytes 0x2A 0x5F after it read 2.5. A string that does not parse
				// becomes 0.
				StringBuilder sb = new StringBuilder();
				for (boolean done = false; !done && i < d.length; i++)
					for (int nib : new int[] { u8(d, i) >> 4, u8(d, i) & 15 }) {
						if (nib == 15) {
							done = true;
							break;
						}
						sb.append(nib < 10 ? String.valueOf(nib) : nib == 10 ? "." : nib == 11 ? "E" : nib == 12 ? "E-" : nib == 14 ? "-" : "");
					}
				try {
					ops.add(Double.parseDouble(sb.toString()));
				} catch (NumberFormatException e) {
					ops.add(0.0);
				}
			} else if (b >= 32 && b <= 246) {
				// One-byte integers are b - 139, so 139 is 0 and 32 is -107.
				ops.add((double) (b - 139));
			} else if (b >= 247 && b <= 250) {
				// Bytes 247, 0 give 108; each step of the first byte adds 256.
				ops.add((double) ((b - 247) * 256 + u8(d, i++) + 108));
			} else if (b >= 251 && b <= 254) {
				// Bytes 251, 0 give -108; each step of the first byte subtracts 256.
				ops.add((double) (-(b - 251) * 256 - u8(d, i++) - 108));
			}
		}
		return m;
	}

	private static int num(Map<Integer, double[]> dict, int op, int def) {
		double[] v = dict.get(op);
		return v != null && v.length > 0 ? (int) v[0] : def;
	}

	/**
	 * Synchronized because the shared array is created lazily; a SID past the table gives null.
	 */
	private static synchronized String standardString(int sid) {
		if (standardStrings == null)
			standardStrings = STANDARD_STRINGS.trim().split(" ");
		return sid < standardStrings.length ? standardStrings[sid] : null;
	}

	/** The CFF table of an OpenType font, or the data itself if it is not one. */
	public static byte[] cffOf(byte[] font) {
		// For an OpenType file starting with OTTO, the table directory is scanned for the CFF
		// table and its bytes are copied out; any other input is returned unchanged.
		if (font.length > 12 && font[0] == 'O' && font[1] == 'T' && font[2] == 'T' && font[3] == 'O')
			for (int i = 0, n = u16(font, 4); i < n; i++) {
				int rec = 12 + 16 * i;
				if (new String(font, rec, 4, StandardCharsets.ISO_8859_1).equals("CFF "))
					return java.util.Arrays.copyOfRange(font, offset(font, rec + 8, 4), offset(font, rec + 8, 4) + offset(font, rec + 12, 4));
			}
		return font;
	}

	public static CffFontData parseCff(byte[] d) throws IOException {
		// Requires major version 1; byte 2 is the header size, which is where the Name INDEX
		// begins.
		if (d.length < 4 || u8(d, 0) != 1)
			throw new IOException("Not CFF data");
		CffFontData f = new CffFontData();
		f.data = d;
		int[] names = index(d, u8(d, 2));
		// The Name, Top DICT, String and Global Subr INDEXes follow one another, each starting at
		// the previous one's end.
		int[] top = index(d, names[names.length - 1]);
		int[] strings = index(d, top[top.length - 1]);
		int[] gsubrs = index(d, strings[strings.length - 1]);
		if (top.length < 2)
			throw new IOException("CFF without a font");
		f.globalSubrs = new SubroutineIndex(d, gsubrs, true);
		// Only the first font of the set is read.
		Map<Integer, double[]> topDict = dict(d, top[0], top[1]);
		// Operator 17 holds the CharStrings INDEX offset.
		f.charStrings = index(d, num(topDict, 17, 0));
		int glyphs = f.getGlyphCount();
		double[] matrix = topDict.get(1207);
		// The font matrix's x scale times 1000: the usual 0.001 gives 1, meaning font units are
		// already 1/1000 em.
		if (matrix != null && matrix.length >= 1)
			f.scale = (float) (matrix[0] * 1000);
		// Operator 1230 (ROS) marks a CID-keyed font; 1236 holds the Font DICT INDEX offset and
		// 1237 the FDSelect offset.
		f.cidKeyed = topDict.containsKey(1230);
		if (f.cidKeyed && topDict.containsKey(1236)) {
			int[] fds = index(d, num(topDict, 1236, 0));
			int n = fds.length - 1;
			f.localSubrs = new SubroutineIndex[n];
			f.nominalWidths = new int[n];
			f.defaultWidths = new int[n];
			f.originX = new int[n];
			f.subrKeys = new int[n];
			for (int i = 0; i < n; i++) {
				java.util.Arrays.fill(f.subrKeys, -1);
				// Each Font DICT points to its own Private DICT with widths and local subroutines.
				f.readPrivate(dict(d, fds[i], fds[i + 1]), i);
			}
			f.fdSelect = new int[glyphs];
			int sel = num(topDict, 1237, 0);
			// FDSelect format 0 is one Font DICT byte per glyph; otherwise format 3 ranges give a
			// first glyph (2 bytes) and a Font DICT (1 byte), each range ending where the next
			// range's first glyph, or the final sentinel, begins.
			if (u8(d, sel) == 0) {
				for (int g = 0; g < glyphs; g++)
					f.fdSelect[g] = u8(d, sel + 1 + g);
			} else {
				int ranges = u16(d, sel + 1);
				for (int r = 0; r < ranges; r++) {
					int first = u16(d, sel + 3 + 3 * r), fd = u8(d, sel + 5 + 3 * r), next = u16(d, sel + 6 + 3 * r);
					for (int g = first; g < next && g < glyphs; g++)
						f.fdSelect[g] = fd;
				}
			}
		} else {
			f.readPrivate(topDict, 0);
		}
		// Operator 15 gives the charset and 16 the encoding; for CID-keyed fonts the charset
		// values are CIDs.
		int[] sids = charset(d, num(topDict, 15, 0), glyphs);
		f.glyphNames = new String[glyphs];
		for (int g = 0; g < glyphs; g++) {
			if (f.cidKeyed) {
				f.byCid.put(sids[g], g);
			} else {
				int sid = sids[g];
				// SIDs from 391 on index the String INDEX, so SID 395 is its fifth string; an
				// unresolvable SID leaves the name null, and when names repeat the first glyph
				// keeps the name.
				String name = sid < 391 ? standardString(sid)
						: sid - 391 + 1 < strings.length ? new String(d, strings[sid - 391], strings[sid - 390] - strings[sid - 391], StandardCharsets.ISO_8859_1) : null;
				f.glyphNames[g] = name;
				if (name != null && !f.byName.containsKey(name))
					f.byName.put(name, g);
			}
		}
		if (!f.cidKeyed)
			f.readEncoding(num(topDict, 16, 0), sids);
		return f;
	}

	private void readPrivate(Map<Integer, double[]> fontDict, int fd) {
		// Operator 18 gives the Private DICT size and offset, 20 and 21 the default and nominal
		// widths, and 19 the local Subrs offset, counted from the Private DICT.
		double[] p = fontDict.get(18);
		if (p == null || p.length < 2)
			return;
		int size = (int) p[0], off = (int) p[1];
		Map<Integer, double[]> priv = dict(data, off, off + size);
		defaultWidths[fd] = num(priv, 20, 0);
		nominalWidths[fd] = num(priv, 21, 0);
		if (priv.containsKey(19))
			localSubrs[fd] = new SubroutineIndex(data, index(data, off + num(priv, 19, 0)), true);
	}

	/** The SID (or CID) of each glyph. */
	private static int[] charset(byte[] d, int off, int glyphs) {
		int[] sids = new int[glyphs];
		// Offsets 0 to 2 name predefined charsets: 0 gives each glyph the SID of the same number,
		// 1 and 2 leave all SIDs 0.
		if (off <= 2) {
			for (int g = 0; g < glyphs; g++)
				sids[g] = off == 0 ? g : 0;
			return sids;
		}
		int format = u8(d, off), pos = off + 1;
		// Glyph 0 is .notdef and is not listed, so filling starts at glyph 1.
		for (int g = 1; g < glyphs;) {
			if (format == 0) {
				sids[g++] = u16(d, pos);
				pos += 2;
			} else {
				int first = u16(d, pos);
				// Format 1 and 2 ranges give a first SID and an nLeft (1 or 2 bytes) covering
				// nLeft + 1 glyphs: first 34 with nLeft 2 gives SIDs 34, 35 and 36.
				int left = format == 1 ? u8(d, pos + 2) : u16(d, pos + 2);
				pos += format == 1 ? 3 : 4;
				for (int k = 0; k <= left && g < glyphs; k++)
					sids[g++] = first + k;
			}
		}
		return sids;
	}

	private void readEncoding(int off, int[] sids) {
		encoding = new int[256];
		java.util.Arrays.fill(encoding, -1);
		// Offset 0 is the standard encoding, mapped through glyph names; offset 1 leaves every
		// code unmapped.
		if (off == 0) {
			String[] std = com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding.getEncoding("StandardEncoding").getGlyphNames();
			for (int c = 0; c < 256; c++)
				encoding[c] = glyphNamed(std[c]);
			return;
		}
		if (off == 1)
			return;
		int format = u8(data, off), pos = off + 1;
		// The low 7 bits give the format: format 0 lists one code per glyph starting at glyph 1,
		// otherwise ranges of a first code and nLeft assign consecutive glyphs.
		if ((format & 0x7f) == 0) {
			int n = u8(data, pos++);
			for (int g = 1; g <= n; g++)
				encoding[u8(data, pos++)] = g;
		} else {
			int ranges = u8(data, pos++);
			for (int r = 0, g = 1; r < ranges; r++, pos += 2)
				for (int k = 0; k <= u8(data, pos + 1); k++)
					if (u8(data, pos) + k < 256)
						encoding[u8(data, pos) + k] = g++;
		}
		// The high bit means supplements (code, SID) follow the encoding data, each mapping its
		// code to the glyph with that SID; the last match wins.
		if ((format & 0x80) != 0)
			for (int s = 0, n = u8(data, pos++); s < n; s++, pos += 3) {
				int sid = u16(data, pos + 1);
				for (int g = 0; g < sids.length; g++)
					if (sids[g] == sid)
						encoding[u8(data, pos)] = g;
			}
	}

	// ---- Type 1

	private static final Pattern ENCODING_ENTRY = Pattern.compile("dup\\s+(\\d+)\\s*/(\\S+)\\s+put");
	/**
	 * Only the first FontMatrix number, the x scale, is captured.
	 */
	private static final Pattern MATRIX = Pattern.compile("/FontMatrix\\s*\\[\\s*([-0-9.eE]+)");

	/**
	 * Reads a Type 1 font program: the clear-text part (length1 bytes: font matrix, built-in
	 * encoding) and the eexec-encrypted part (binary or hex: Subrs and CharStrings).
	 */
	public static CffFontData parseType1(byte[] file, int length1) throws IOException {
		CffFontData f = new CffFontData();
		f.type = 1;
		// length1 is clamped to the file, so the clear-text part never reaches past its end.
		length1 = Math.max(0, Math.min(length1, file.length));
		String clear = new String(file, 0, length1, StandardCharsets.ISO_8859_1);
		Matcher m = MATRIX.matcher(clear);
		if (m.find())
			f.scale = Float.parseFloat(m.group(1)) * 1000;
		// A font naming StandardEncoding keeps encoding null until the end, where the standard
		// names are mapped; otherwise codes come from the dup entries.
		if (!clear.contains("/Encoding StandardEncoding")) {
			f.encoding = new int[256];
			java.util.Arrays.fill(f.encoding, -1);
		}
		String[] codeNames = new String[256];
		for (m = ENCODING_ENTRY.matcher(clear); m.find();)
			if (Integer.parseInt(m.group(1)) < 256)
				codeNames[Integer.parseInt(m.group(1))] = m.group(2);

		byte[] enc = java.util.Arrays.copyOfRange(file, length1, file.length);
		// The encrypted part may be hex; its first four bytes decide.
		if (enc.length >= 4 && isHex(enc))
			enc = fromHex(enc);
		// eexec decryption uses key 55665 over the whole part; charstrings further down use key
		// 4330, and their first lenIV bytes (default 4) are dropped.
		byte[] plain = SubroutineIndex.decrypt(enc, 0, enc.length, 55665);
		String text = new String(plain, StandardCharsets.ISO_8859_1);
		Matcher lenIV = Pattern.compile("/lenIV\\s+(\\d+)").matcher(text);
		int skip = lenIV.find() ? Integer.parseInt(lenIV.group(1)) : 4;

		java.io.ByteArrayOutputStream subrData = new java.io.ByteArrayOutputStream();
		List<Integer> subrStarts = new ArrayList<Integer>();
		int subrs = text.indexOf("/Subrs");
		int chars = text.indexOf("/CharStrings");
		if (subrs >= 0 && (chars < 0 || subrs < chars)) {
			Matcher e = Pattern.compile("dup\\s+(\\d+)\\s+(\\d+)\\s+\\S+ ").matcher(text);
			List<byte[]> list = new ArrayList<byte[]>();
			// Entries read 'dup index length RD ' with binary bytes after the space; the scan
			// resumes past those bytes so binary data is never matched as text, and it stops at
			// /CharStrings.
			for (int pos = subrs; e.find(pos) && (chars < 0 || e.start() < chars); pos = e.end() + Integer.parseInt(e.group(2))) {
				int i = Integer.parseInt(e.group(1)), len = Integer.parseInt(e.group(2));
				// Gaps in the subroutine numbers become empty entries, so list positions match
				// subroutine numbers.
				while (list.size() <= i)
					list.add(new byte[0]);
				list.set(i, java.util.Arrays.copyOfRange(plain, e.end(), Math.min(plain.length, e.end() + len)));
			}
			for (byte[] s : list) {
				subrStarts.add(subrData.size());
				subrData.write(s, 0, s.length);
			}
		}
		subrStarts.add(subrData.size());
		int[] offs = new int[subrStarts.size()];
		for (int i = 0; i < offs.length; i++)
			offs[i] = subrStarts.get(i);
		// Subroutines are stored still charstring-encrypted, with their lenIV recorded in
		// subrKeys.
		f.localSubrs = new SubroutineIndex[] { new SubroutineIndex(subrData.toByteArray(), offs, false) };
		f.subrKeys = new int[] { skip };

		java.io.ByteArrayOutputStream glyphData = new java.io.ByteArrayOutputStream();
		List<Integer> starts = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		if (chars >= 0) {
			Matcher g = Pattern.compile("/([^\\s/\\[\\]{}()<>]+)\\s+(\\d+)\\s+\\S+ ").matcher(text);
			// Skips the 12 characters of /CharStrings; each entry reads '/name length RD '
			// followed by its encrypted bytes.
			for (int pos = chars + 12; g.find(pos); pos = g.end() + Integer.parseInt(g.group(2))) {
				int len = Integer.parseInt(g.group(2));
				byte[] cs = SubroutineIndex.decrypt(plain, g.end(), Math.min(len, plain.length - g.end()), 4330);
				starts.add(glyphData.size());
				// Drops the lenIV leading bytes of each decrypted charstring.
				glyphData.write(cs, Math.min(skip, cs.length), Math.max(0, cs.length - skip));
				names.add(g.group(1));
			}
		}
		starts.add(glyphData.size());
		f.data = glyphData.toByteArray();
		f.charStrings = new int[starts.size()];
		for (int i = 0; i < starts.size(); i++)
			f.charStrings[i] = starts.get(i);
		f.glyphNames = names.toArray(new String[0]);
		for (int i = 0; i < f.glyphNames.length; i++)
			if (!f.byName.containsKey(f.glyphNames[i]))
				f.byName.put(f.glyphNames[i], i);
		// With a standard encoding no SIDs are needed, since offset 0 maps codes by glyph name.
		if (f.encoding != null)
			for (int c = 0; c < 256; c++)
				f.encoding[c] = f.glyphNamed(codeNames[c]);
		else
			f.readEncoding(0, null);
		return f;
	}

	private static boolean isHex(byte[] b) {
		// Only the first four bytes are tested; the caller checks that there are at least four.
		for (int i = 0; i < 4; i++)
			if (Character.digit(b[i], 16) < 0)
				return false;
		return true;
	}

	private static byte[] fromHex(byte[] hex) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int hi = -1;
		for (byte c : hex) {
			int v = Character.digit(c, 16);
			// Non-hex characters such as line breaks are skipped, and an unpaired final digit is
			// dropped.
			if (v < 0)
				continue;
			if (hi < 0)
				hi = v;
			else {
				out.write(hi << 4 | v);
				hi = -1;
			}
		}
		return out.toByteArray();
	}
}
