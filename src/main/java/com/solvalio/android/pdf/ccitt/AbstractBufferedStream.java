/*
 * Serves bytes from a buffer that subclasses refill through fill, so a decoder only has to produce
 * blocks. Single-byte reads, bulk reads and end-of-stream handling live here. pos and limit bound
 * the unread part of buffer. mark and reset pass through to source, and reset also drops whatever
 * is still buffered.
 */
package com.solvalio.android.pdf.ccitt;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBufferedStream extends InputStream {
	protected InputStream source;
	protected byte[] buffer;
	protected int pos;
	protected int limit;
	protected static final int END_OF_STREAM = -1;
	protected AbstractBufferedStream(InputStream input) {
		this(input, 512);
	}

	protected AbstractBufferedStream(InputStream input, int bufferSize) {
		buffer = new byte[bufferSize];
		pos = 0;
		limit = 0;
		source = input;
	}

	/**
	 * Must write into block and return the number of bytes written; both read methods treat zero
	 * or a negative result as end of stream.
	 */
	protected abstract int fill(byte[] block) throws IOException;

	public synchronized void mark(int readLimit) {
		source.mark(readLimit);
	}

	public boolean markSupported() {
		return source.markSupported();
	}

	public int read() throws IOException {
		if (pos >= limit) {
			limit = fill(buffer);
			pos = 0;
		}
		if (pos < limit)
			return buffer[pos++] & 0xff;
		return END_OF_STREAM;
	}

	/**
	 * Hands out leftover buffered bytes first, then refills buffer until len is met. At end it
	 * returns the partial count, or -1 only if nothing was copied; bytes past len stay buffered
	 * for the next call.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int totalRead = 0;
		if (pos < limit) {
			int size = Math.min(len, limit - pos);
			System.arraycopy(buffer, pos, b, off, size);
			off += size;
			len -= size;
			pos += size;
			totalRead += size;
		}
		while (len > 0) {
			limit = fill(buffer);
			pos = 0;
			if (limit <= 0)
				return totalRead == 0 ? END_OF_STREAM : totalRead;
			int size = Math.min(len, limit);
			System.arraycopy(buffer, 0, b, off, size);
			off += size;
			len -= size;
			totalRead += size;
			pos += size;
		}
		return totalRead;
	}

	public synchronized void reset() throws IOException {
		pos = 0;
		limit = 0;
		source.reset();
	}

}
