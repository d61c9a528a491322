package com.solvalio.android.pdf.support;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte array. ByteWriter and GrowableByteBuffer are the same buffer under the names
 * their callers use.
 */
public class ByteAccumulator extends ByteArrayOutputStream {
	public ByteAccumulator() {
		super();
	}

	public ByteAccumulator(int size) {
		super(size);
	}

	public void add(byte b) {
		write(b);
	}

	public void append(byte b) {
		write(b);
	}

	public void append(byte[] b) {
		write(b, 0, b.length);
	}

	public void append(byte[] b, int off, int len) {
		write(b, off, len);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	/** The first length bytes. */
	public synchronized byte[] toByteArray(int length) {
		return java.util.Arrays.copyOf(buf, length);
	}

	/** The bytes from start up to end (exclusive). */
	public synchronized byte[] getBytes(int start, int end) {
		return java.util.Arrays.copyOfRange(buf, start, Math.max(start, end));
	}

	public byte byteAt(int index) {
		return buf[index];
	}
}
