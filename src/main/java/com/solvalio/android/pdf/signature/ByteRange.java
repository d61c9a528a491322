package com.solvalio.android.pdf.signature;

/** One part of a signed file that a signature covers: offset and length (a /ByteRange pair). */
public class ByteRange {
	private final int offset;
	private final int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
