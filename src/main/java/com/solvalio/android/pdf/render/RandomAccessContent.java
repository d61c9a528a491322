package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** File content read and written in place (used to put a signature into a saved file). */
public class RandomAccessContent extends PDFContent {
	private final RandomAccessFile file;

	public RandomAccessContent(File f, String mode) throws IOException {
		file = new RandomAccessFile(f, mode);
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public int read(long pos, byte[] buffer, int off, int len) throws IOException {
		file.seek(pos);
		return file.read(buffer, off, len);
	}

	@Override
	public void setBytes(byte[] bytes, long pos) throws IOException {
		file.seek(pos);
		file.write(bytes);
	}

	@Override
	public void writeContents(OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		file.seek(0);
		for (int n; (n = file.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
