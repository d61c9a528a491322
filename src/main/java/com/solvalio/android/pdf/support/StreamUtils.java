package com.solvalio.android.pdf.support;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public final class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Fills the buffer from the stream; what the stream lacks at its end is left 0 (image data
	 * cut short draws as far as it goes).
	 */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		int off = 0;
		for (int n; off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0;)
			off += n;
		java.util.Arrays.fill(buffer, off, buffer.length, (byte) 0);
	}
}
