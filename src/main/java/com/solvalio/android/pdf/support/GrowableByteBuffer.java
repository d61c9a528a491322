package com.solvalio.android.pdf.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The byte buffer of content-stream writing. */
public class GrowableByteBuffer extends ByteAccumulator {
	public GrowableByteBuffer(int size) {
		super(size);
	}

	public GrowableByteBuffer(byte[] data) {
		super(data.length + 64);
		append(data);
	}

	/** The bytes from the given offset on. */
	public InputStream getInputStream(int offset) {
		return new ByteArrayInputStream(buf, offset, count - offset);
	}

	/** The bytes followed by the given suffix. */
	public byte[] toByteArray(byte[] suffix) {
		byte[] result = new byte[count + suffix.length];
		System.arraycopy(buf, 0, result, 0, count);
		System.arraycopy(suffix, 0, result, count, suffix.length);
		return result;
	}
}
