/*
 * Parses a CMap stream into three tables and answers lookups against them: codespace ranges, CID
 * ranges, and a code-to-text map. parse reads tokens and queues operands until an end operator
 * closes a begin section, then hands the section name and its operands to read. toCodes splits a
 * string into codes using the codespace ranges. toCid and toUnicode then look up each code. If a
 * stream gives no codespace, two-byte codes 0-0xffff are assumed, as in identity.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.render.Parser;
import com.solvalio.android.pdf.support.PeekInputStream;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CMap (PDF 1.7, 9.7.5): how the bytes of a string split into codes (codespace ranges) and
 * the CID of each code; or, as a ToUnicode CMap (9.10.3), the characters of each code.
 * Identity-H and Identity-V are built in: two-byte codes, each its own CID.
 */
class CMap {
	/**
	 * Each entry is {byte length, lowest code, highest code}. toCodes matches on the length as
	 * well as the value.
	 */
	private final List<int[]> codespace = new ArrayList<int[]>();
	/**
	 * Each entry is {first code, last code, CID of the first code}, and a cidchar becomes a
	 * one-code range. toCid takes the first entry that holds the code, so earlier entries win
	 * where ranges overlap.
	 */
	private final List<int[]> cidRanges = new ArrayList<int[]>();
	/**
	 * Filled by bfchar and bfrange, and a later entry for the same code replaces an earlier one.
	 */
	private final Map<Integer, String> unicode = new HashMap<Integer, String>();

	static CMap identity() {
		CMap m = new CMap();
		m.codespace.add(new int[] { 2, 0, 0xffff });
		// The first CID is 0, so toCid gives 0 + code - 0, the code itself.
		m.cidRanges.add(new int[] { 0, 0xffff, 0 });
		return m;
	}

	/** Reads a CMap stream's ranges (codespace, cid and bf ranges and chars). */
	static CMap parse(byte[] data) throws PDFException {
		CMap m = new CMap();
		PeekInputStream in = new PeekInputStream(new ByteArrayInputStream(data));
		List<PdfObject> operands = new ArrayList<PdfObject>();
		String section = null;
		for (PdfObject t = Parser.nextToken(in); !t.isName(PdfOperator.EOF_MARKER); t = Parser.nextToken(in)) {
			// Array brackets arrive as operator tokens but are kept as operands, so read can find
			// bfrange arrays by their "[" and "]".
			if (!(t instanceof PdfOperator) || t.isName("[") || t.isName("]")) {
				operands.add(t);
				continue;
			}
			String op = ((PdfOperator) t).getOperator();
			if (op.startsWith("begin"))
				section = op.substring(5);
			else if (op.startsWith("end") && section != null) {
				m.read(section, operands);
				section = null;
			} else if (op.equals("usecmap") && !operands.isEmpty() && operands.get(0).getText().startsWith("Identity"))
				m.codespace.add(new int[] { 2, 0, 0xffff });
			// Operands are dropped after a begin operator (the entry count pushed before it) and
			// after any operator outside a section, so read sees only the entries between begin
			// and end.
			if (section == null || op.startsWith("begin"))
				operands.clear();
		}
		// Without this range, toCodes would find no match and read every byte as a one-byte code.
		if (m.codespace.isEmpty())
			m.codespace.add(new int[] { 2, 0, 0xffff });
		return m;
	}

	/**
	 * A string is read as an unsigned big-endian number, so <0102> gives 258. Any other object
	 * gives its integer value.
	 */
	private static int value(PdfObject o) {
		if (o instanceof PdfString) {
			int v = 0;
			for (byte b : ((PdfString) o).getBytes())
				v = v << 8 | (b & 0xff);
			return v;
		}
		return o.intValue();
	}

	/**
	 * Reads the string as UTF-16BE units and raises the last unit by add, e.g. <0041> with add 2
	 * gives "C". An odd trailing byte is dropped.
	 */
	private static String text(PdfObject o, int add) {
		byte[] b = ((PdfString) o).getBytes();
		char[] c = new char[b.length / 2];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) ((b[2 * i] & 0xff) << 8 | (b[2 * i + 1] & 0xff));
		if (c.length > 0)
			c[c.length - 1] += add;
		return new String(c);
	}

	private void read(String section, List<PdfObject> ops) {
		// codespacerange, cidchar and bfchar entries are pairs, while cidrange and bfrange entries
		// are triples. The loop stops when fewer than one entry's operands remain.
		int step = section.equals("codespacerange") || section.equals("cidchar") || section.equals("bfchar") ? 2 : 3;
		for (int i = 0; i + step <= ops.size(); i += step) {
			PdfObject a = ops.get(i), b = ops.get(i + 1);
			if (section.equals("codespacerange"))
				codespace.add(new int[] { ((PdfString) a).getBytes().length, value(a), value(b) });
			else if (section.equals("cidrange"))
				cidRanges.add(new int[] { value(a), value(b), ops.get(i + 2).intValue() });
			else if (section.equals("cidchar"))
				cidRanges.add(new int[] { value(a), value(a), b.intValue() });
			else if (section.equals("bfchar") && b instanceof PdfString)
				unicode.put(value(a), text(b, 0));
			else if (section.equals("bfrange")) {
				PdfObject dst = ops.get(i + 2);
				if (dst.isName("[")) {
					int k = i + 3;
					// In the array form, consecutive codes from the low code take the array's
					// strings in turn; the closing bracket, not the high code, ends it.
					for (int code = value(a); k < ops.size() && !ops.get(k).isName("]"); code++, k++)
						unicode.put(code, text(ops.get(k), 0));
					// After the loop's i += step, i becomes k + 1, the first operand after "]".
					i = k + 1 - step;
				} else if (dst instanceof PdfString) {
					// <20> <22> <0041> maps 0x20, 0x21 and 0x22 to A, B and C. The 0x10000 cap
					// bounds the loop.
					for (int code = value(a); code <= value(b) && code - value(a) < 0x10000; code++)
						unicode.put(code, text(dst, code - value(a)));
				}
			}
		}
	}

	/** The codes of a string: for each position, the shortest codespace match (else one byte). */
	int[] toCodes(char[] text) {
		int[] codes = new int[text.length];
		int n = 0;
		for (int i = 0; i < text.length;) {
			// If no codespace range matches, the code is the single byte and one byte is consumed.
			int len = 1, code = text[i] & 0xff;
			// Lengths 1 to 4 are tried in turn, so the shortest match wins, and only each char's
			// low byte counts. With ranges <00>-<80> and <8140>-<9FFC>, the bytes 81 40 fail at
			// length 1 and give code 0x8140 at length 2.
			match: for (int l = 1; l <= 4 && i + l <= text.length; l++) {
				int v = 0;
				for (int k = 0; k < l; k++)
					v = v << 8 | (text[i + k] & 0xff);
				for (int[] r : codespace)
					if (r[0] == l && v >= r[1] && v <= r[2]) {
						len = l;
						code = v;
						break match;
					}
			}
			codes[n++] = code;
			i += len;
		}
		return java.util.Arrays.copyOf(codes, n);
	}

	/** The CID of a code (0 if the CMap has none). */
	int toCid(int code) {
		// The CID is offset from the range's start, so the range {0x20, 0x7e, 1} gives code 0x41
		// the CID 1 + 0x21 = 0x22.
		for (int[] r : cidRanges)
			if (code >= r[0] && code <= r[1])
				return r[2] + code - r[0];
		return 0;
	}

	/** The characters of a code (ToUnicode), or null. */
	String toUnicode(int code) {
		return unicode.get(code);
	}
}
