package com.solvalio.android.pdf.support;

/** The byte buffer widget appearances build their content streams in: text and bytes appended. */
public class ContentStreamBuilder extends ByteAccumulator {
	public void append(String s) {
		append(s.getBytes());
	}

	public byte[] toBytes() {
		return toByteArray();
	}
}
