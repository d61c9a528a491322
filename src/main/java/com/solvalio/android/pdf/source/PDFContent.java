package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/** The bytes of a PDF file, read at any position. This one holds them in memory. */
public class PDFContent {
	protected byte[] data;

	protected PDFContent() {
	}

	public PDFContent(byte[] data) {
		this.data = data;
	}

	public long length() throws IOException {
		return data.length;
	}

	/** Reads up to len bytes at pos; returns the number read, -1 at the end. */
	public int read(long pos, byte[] buffer, int off, int len) throws IOException {
		if (pos >= data.length)
			return -1;
		int n = (int) Math.min(len, data.length - pos);
		System.arraycopy(data, (int) pos, buffer, off, n);
		return n;
	}

	/** Overwrites bytes at pos (a signature put into its reserved place). */
	public void setBytes(byte[] bytes, long pos) throws IOException {
		System.arraycopy(bytes, 0, data, (int) pos, bytes.length);
	}

	public void writeContents(OutputStream out) throws IOException {
		out.write(data);
	}

	/** Writes len bytes from pos on (a signature's byte range, to its signer). */
	public void writeContents(OutputStream out, long pos, long len) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; len > 0 && (n = read(pos, buffer, 0, (int) Math.min(buffer.length, len))) > 0; pos += n, len -= n)
			out.write(buffer, 0, n);
	}

	public void close() throws IOException {
	}
}
