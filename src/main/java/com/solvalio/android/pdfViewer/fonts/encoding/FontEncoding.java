package com.solvalio.android.pdfViewer.fonts.encoding;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-byte encoding: the Unicode character (and glyph name) of each code. The encodings of
 * PDF 1.7 annex D are built in: StandardEncoding, MacRomanEncoding, WinAnsiEncoding,
 * PDFDocEncoding, and the built-in encodings of Symbol and ZapfDingbats (SymbolEncoding,
 * ZapfDingbatsEncoding).
 */
public class FontEncoding {
	private static final Map<String, FontEncoding> ENCODINGS = new HashMap<String, FontEncoding>();

	/** PDFDocEncoding codes that differ from ISO 8859-1: 0x18-0x1F and 0x80-0xA0. */
	private static final String PDFDOC_18 = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";
	private static final String PDFDOC_80 = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030"
			+ "\u201e\u201c\u201d\u2018\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153"
			+ "\u0161\u017e\ufffd\u20ac";

	private final String name;
	private final char[] toUnicode = new char[256];
	private final Map<Character, Byte> toCode = new HashMap<Character, Byte>();
	private String[] glyphNames;

	protected FontEncoding(String name, char[] table) {
		this.name = name;
		for (int i = 255; i >= 0; i--) {
			toUnicode[i] = table[i];
			if (table[i] != '\ufffd')
				toCode.put(table[i], (byte) i);
		}
	}

	/** An encoding of the given glyph names (null for codes without a glyph). */
	public FontEncoding(String name, String[] glyphNames) {
		this(name, unicodeOf(glyphNames));
		this.glyphNames = glyphNames.clone();
	}

	private static char[] unicodeOf(String[] glyphNames) {
		char[] t = new char[256];
		for (int i = 0; i < 256; i++) {
			char c = i < glyphNames.length ? GlyphNames.toUnicode(glyphNames[i]) : 0;
			t[i] = c != 0 ? c : '\ufffd';
		}
		return t;
	}

	/** The glyph names of the 256 codes (a copy, to be changed by Differences). */
	public String[] getGlyphNames() {
		if (glyphNames != null)
			return glyphNames.clone();
		String[] names = new String[256];
		for (int i = 0; i < 256; i++)
			names[i] = toUnicode[i] != '\ufffd' ? GlyphNames.nameOf(toUnicode[i]) : null;
		return names;
	}

	public String getName() {
		return name;
	}

	/** The encoding with the given name (WinAnsiEncoding, PDFDocEncoding), or null. */
	public static synchronized FontEncoding getEncoding(String name) {
		FontEncoding e = ENCODINGS.get(name);
		if (e == null) {
			String table = name.equals("StandardEncoding") ? GlyphNames.STANDARD
					: name.equals("MacRomanEncoding") ? GlyphNames.MAC_ROMAN
					: name.equals("SymbolEncoding") ? GlyphNames.SYMBOL
					: name.equals("ZapfDingbatsEncoding") ? GlyphNames.ZAPF_DINGBATS : null;
			if (table != null) {
				e = new FontEncoding(name, GlyphNames.names(table));
				ENCODINGS.put(name, e);
				return e;
			}
			char[] t = new char[256];
			if (name.equals("WinAnsiEncoding")) {
				String s = new String(range(), Charset.forName("windows-1252"));
				s.getChars(0, 256, t, 0);
			} else if (name.equals("PDFDocEncoding")) {
				for (int i = 0; i < 256; i++)
					t[i] = (char) i;
				PDFDOC_18.getChars(0, 8, t, 0x18);
				PDFDOC_80.getChars(0, PDFDOC_80.length(), t, 0x80);
				t[0x7f] = '\ufffd';
			} else {
				return null;
			}
			e = new FontEncoding(name, t);
			if (name.equals("WinAnsiEncoding"))
				e.glyphNames = GlyphNames.names(GlyphNames.WIN_ANSI);
			ENCODINGS.put(name, e);
		}
		return e;
	}

	public static FontEncoding byName(String name) {
		return getEncoding(name);
	}

	private static byte[] range() {
		byte[] b = new byte[256];
		for (int i = 0; i < 256; i++)
			b[i] = (byte) i;
		return b;
	}

	/**
	 * The codes of the text. A character the encoding lacks makes the result null when strict,
	 * and is written as '?' otherwise.
	 */
	public byte[] encode(String text, boolean strict) {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			Byte b = toCode.get(text.charAt(i));
			if (b == null) {
				if (strict)
					return null;
				b = (byte) '?';
			}
			out[i] = b;
		}
		return out;
	}

	public String decode(byte[] codes) {
		char[] out = new char[codes.length];
		for (int i = 0; i < out.length; i++)
			out[i] = toUnicode[codes[i] & 0xff];
		return new String(out);
	}

	/** The Unicode character of a code. */
	public char mapCode(char code) {
		return code < 256 ? toUnicode[code] : code;
	}
}
