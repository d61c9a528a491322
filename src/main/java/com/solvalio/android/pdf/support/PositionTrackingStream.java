package com.solvalio.android.pdf.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows its position and can look at the next byte without reading it.
 */
public abstract class PositionTrackingStream extends InputStream {
	/** Number of bytes read so far (or the absolute offset, for a stream over a file). */
	public abstract long getPosition();

	/** The next byte, left unread, or -1 at the end. */
	public abstract int peek() throws IOException;
}
