/*
 * Base for streams whose subclass fill decodes bytes from inBuffer[readStart, readEnd) into
 * outBuffer[pos, fillEnd), which read, skip and available hand out. When the wrapped stream is
 * also one of these, fillInput shares its output buffer instead of copying. An input IOException
 * is kept in error and thrown by later reads, and once eof or error is set, refill stops calling
 * fill.
 */
package com.solvalio.android.pdf.ccitt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ReadAheadInputStream extends FilterInputStream {
	public ReadAheadInputStream(InputStream in, int inBuffer, int outBuffer, int lookAhead) {
		super(in);
		lookahead = lookAhead;
		this.outBuffer = new byte[outBuffer + lookAhead + 1];
		if (in instanceof ReadAheadInputStream)
			this.inBuffer = ((ReadAheadInputStream) in).outBuffer;
		else
			this.inBuffer = new byte[inBuffer];
	}

	public synchronized int available() {
		if (fillEnd <= pos)
			refill();
		return fillEnd - pos;
	}

	protected boolean fillInput() {
		if (readEnd <= readStart) {
			if (eof || error != null)
				return false;
			try {
				if (in instanceof ReadAheadInputStream) {
					ReadAheadInputStream input = (ReadAheadInputStream) in;
					// Tells the upstream stream how much of its buffer was consumed, refills it,
					// then adopts its buffer and window.
					input.pos = readStart;
					input.refill();
					inBuffer = input.outBuffer;
					readStart = input.pos;
					readEnd = input.fillEnd;
				} else {
					readStart = 0;
					readEnd = in.read(inBuffer, readStart, inBuffer.length);
				}
			} catch (IOException e) {
				error = e;
				return false;
			}
			return readEnd > readStart;
		}
		return true;
	}

	public synchronized void drain() {
		try {
			while (!eof && error == null) {
				// skip returns -1 at end of input, which sets eof and ends the loop; an error
				// thrown by skip is kept unless one is already stored.
				final long skipped = skip(Long.MAX_VALUE);
				if (skipped < 0)
					eof = true;
			}
		} catch (IOException e) {
			if (error == null)
				error = e;
		}
		readStart = readEnd = 0;
	}

	public abstract void fill();

	protected IOException error;
	protected int readStart;
	protected int readEnd;
	protected byte[] inBuffer;

	protected void refill() {
		if (!eof && error == null) {
			resetBuffer();
			fill();
		}
	}

	protected int lookahead;

	protected void resetBuffer() {
		fillEnd = pos = 0;
	}

	protected byte[] outBuffer;
	protected int fillEnd;
	protected int pos;
	protected boolean eof;

	public synchronized int read() throws IOException {
		if (fillEnd <= pos) {
			refill();
			if (error != null)
				throw error;
			if (fillEnd <= pos)
				return -1;
		}
		return outBuffer[pos++] & 0xff;
	}

	public synchronized int read(byte[] buf, int off, int len) throws IOException {
		// A null buffer makes this skip len bytes instead of copying.
		if (buf == null)
			return (int) skip(len);
		if (len > 0) {
			if (fillEnd <= pos) {
				refill();
				if (fillEnd <= pos) {
					if (error != null)
						throw error;
					return -1;
				}
			}
			int need = fillEnd - pos;
			// Returns at most what is already decoded and refills only when nothing is left.
			if (len > need)
				len = need;
			System.arraycopy(outBuffer, pos, buf, off, len);
			pos += len;
		}
		return len;
	}

	public synchronized long skip(long n) throws IOException {
		long needed = n;
		while (needed > 0) {
			if (fillEnd <= pos) {
				refill();
				if (fillEnd <= pos) {
					if (error != null)
						throw error;
					return -1;
				}
			}
			int intFillAmt = fillEnd - pos;
			long fillAmt = intFillAmt;
			// needed fits in an int here because it is at most fillAmt.
			if (fillAmt >= needed) {
				pos += needed;
				needed = 0;
			} else {
				pos += intFillAmt;
				needed -= fillAmt;
			}
		}
		// Returns n when every byte was skipped, or -1 if input ends first, even though the
		// partial amount was still consumed.
		return n;
	}
}
