package com.solvalio.android.codec.page;

/** A decoded JBIG2 page: 1 bit a pixel, rows starting on a byte, 1 for black. */
public class Jbig2Page {
	private final byte[] bytes;

	public Jbig2Page(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
