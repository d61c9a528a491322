/*
 * Reads file bytes through a 4096-byte window. The window is refilled at the current position
 * whenever that position falls outside it, while seek and skip only move the position.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.support.PositionTrackingStream;

import java.io.IOException;

/** Reads the content of a PDF file from an offset on; the position is the file offset. */
public class ContentStream extends PositionTrackingStream {
	private final PDFContent content;
	private final byte[] buffer = new byte[4096];
	private long bufferStart;
	private int bufferLength;
	private long pos;

	public ContentStream(PDFContent content, long offset) {
		this.content = content;
		this.pos = offset;
	}

	public PDFContent getContent() {
		return content;
	}

	@Override
	public long getPosition() {
		return pos;
	}

	public void seek(long position) {
		pos = position;
	}

	@Override
	public int peek() throws IOException {
		if (pos < bufferStart || pos >= bufferStart + bufferLength) {
			bufferStart = pos;
			// A negative count from the content is taken as zero, so the end of data yields -1
			// here. For example, a window at 8192 holding 4096 bytes is refilled once the position
			// reaches 12288.
			bufferLength = Math.max(0, content.read(pos, buffer, 0, buffer.length));
			if (bufferLength == 0)
				return -1;
		}
		return buffer[(int) (pos - bufferStart)] & 0xff;
	}

	@Override
	public int read() throws IOException {
		int c = peek();
		if (c != -1)
			pos++;
		return c;
	}

	@Override
	public long skip(long n) {
		pos += n;
		return n;
	}
}
