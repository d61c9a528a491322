/*
 * Decodes PDF filter data held wholly in memory; each static method takes the encoded array and
 * returns a new decoded one, sharing no state between calls.
 */
package com.solvalio.android.pdf.ccitt;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayOutputStream;

/**
 * The PDF filters that work on whole byte arrays: ASCIIHexDecode, ASCII85Decode and LZWDecode.
 */
public final class FilterDecoders {
	private FilterDecoders() {
	}

	public static byte[] asciiHex(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2);
		int hi = -1;
		for (byte b : in) {
			// '>' ends the data; any other byte that is not a hex digit, such as whitespace, is
			// skipped.
			if (b == '>')
				break;
			int d = Character.digit(b & 0xff, 16);
			if (d < 0)
				continue;
			if (hi < 0) {
				hi = d;
			} else {
				out.write(hi << 4 | d);
				hi = -1;
			}
		}
		// An odd last digit counts as if followed by 0: "A>" gives 0xA0.
		if (hi >= 0)
			out.write(hi << 4);
		return out.toByteArray();
	}

	public static byte[] ascii85(byte[] in) throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		long group = 0;
		int n = 0;
		for (int i = 0; i < in.length; i++) {
			int c = in[i] & 0xff;
			if (c == '~')
				break;
			if (c <= ' ')
				continue;
			// 'z' stands for four zero bytes, and only at the start of a group.
			if (c == 'z' && n == 0) {
				for (int k = 0; k < 4; k++)
					out.write(0);
				continue;
			}
			if (c < '!' || c > 'u')
				throw new PDFException("Invalid ASCII85 data");
			group = group * 85 + (c - '!');
			if (++n == 5) {
				for (int k = 3; k >= 0; k--)
					out.write((int) (group >> (8 * k)));
				group = 0;
				n = 0;
			}
		}
		// A partial group of n characters is padded with 'u' (84) and gives n-1 bytes; a single
		// leftover character gives none.
		if (n > 1) {
			for (int k = n; k < 5; k++)
				group = group * 85 + 84;
			for (int k = 3; k > 4 - n; k--)
				out.write((int) (group >> (8 * k)));
		}
		return out.toByteArray();
	}

	/** LZW with 9- to 12-bit codes; earlyChange is the /EarlyChange parameter (default 1). */
	public static byte[] lzw(byte[] in, int earlyChange) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		// Codes 256 and 257 are clear and end, so new entries start at 258.
		int next = 258, width = 9, bits = 0, bitCount = 0, pos = 0;
		byte[] prev = null;
		while (true) {
			while (bitCount < width && pos < in.length) {
				bits = (bits << 8) | (in[pos++] & 0xff);
				bitCount += 8;
			}
			if (bitCount < width)
				break;
			int code = (bits >> (bitCount - width)) & ((1 << width) - 1);
			bitCount -= width;
			if (code == 256) {
				next = 258;
				width = 9;
				prev = null;
				continue;
			}
			if (code == 257)
				break;
			byte[] entry;
			// A code equal to next, not yet in the table, is the previous string plus its own
			// first byte; any other unknown code stops decoding.
			if (code < next && table[code] != null)
				entry = table[code];
			else if (prev != null && code == next)
				entry = concat(prev, prev[0]);
			else
				break;
			out.write(entry, 0, entry.length);
			if (prev != null && next < 4096)
				table[next++] = concat(prev, entry[0]);
			prev = entry;
			// The width grows earlier by earlyChange: with 1, 9-bit codes end once next reaches
			// 511.
			if (next + earlyChange >= (1 << width) && width < 12)
				width++;
		}
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte b) {
		byte[] r = new byte[a.length + 1];
		System.arraycopy(a, 0, r, 0, a.length);
		r[a.length] = b;
		return r;
	}
}
