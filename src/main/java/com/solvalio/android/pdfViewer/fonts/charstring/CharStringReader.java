/*
 * Presents one slice of a byte array as an InputStream that yields unsigned bytes and then -1 once
 * the slice's end is reached.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.InputStream;

/** Reads one charstring (or subroutine) out of the font data. */
public class CharStringReader extends InputStream {
	private final byte[] data;
	private int pos;
	private final int end;

	public CharStringReader(byte[] data, int offset, int length) {
		this.data = data;
		this.pos = offset;
		// Clamped to the array length, so a length that runs past the data simply ends the stream
		// early.
		this.end = Math.min(data.length, offset + length);
	}

	@Override
	public int read() {
		return pos < end ? data[pos++] & 0xff : -1;
	}

	@Override
	public int available() {
		return Math.max(0, end - pos);
	}

	@Override
	public long skip(long n) {
		int k = (int) Math.max(0, Math.min(n, end - pos));
		pos += k;
		return k;
	}
}
