/*
 * Reads from a source stream with one byte of lookahead; position counts only consumed bytes, so a
 * peeked byte is counted once read, skipPeeked or skip takes it.
 */
package com.solvalio.android.pdf.support;

import java.io.IOException;
import java.io.InputStream;

public class PeekInputStream extends PositionTrackingStream {
	private InputStream source;
	/**
	 * -1 means nothing is held; end of stream also reads as -1, so peeking there holds nothing.
	 */
	private int peeked = -1;
	private long position = 0;

	public PeekInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public int peek() throws IOException {
		if (peeked != -1)
			return peeked;

		peeked = source.read();

		return peeked;
	}

	public void skipPeeked() {
		if (peeked != -1)
			++position;

		peeked = -1;
	}

	@Override
	public int read() throws IOException {
		if (peeked != -1) {
			++position;
			int result = peeked;
			peeked = -1;
			return result;
		}

		int result = source.read();
		if (result != -1)
			++position;

		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped;
		if (peeked == -1)
			skipped = source.skip(n);
		else if (n <= 0)
			skipped = 0;
		else {
			peeked = -1;
			// The held byte is the first one skipped, so skip(5) drops it and asks the source for
			// 4.
			skipped = 1 + source.skip(n - 1);
		}

		position += skipped;
		return skipped;
	}
}
