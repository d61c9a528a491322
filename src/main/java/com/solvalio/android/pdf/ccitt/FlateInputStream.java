/*
 * Inflates zlib data read from source in 512-byte chunks and hands each inflated block to the
 * buffered reader it extends.
 */
package com.solvalio.android.pdf.ccitt;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

public class FlateInputStream extends AbstractBufferedStream {
	protected Inflater inflater;
	protected byte[] inputBuffer;

	public FlateInputStream(InputStream input) {
		super(input);
		inputBuffer = new byte[512];
		inflater = new Inflater();
	}

	protected int fill(byte[] block) throws IOException {
		int amount = 0;
		try {
			// Drains input already given to the inflater before reading more, because one chunk
			// can yield several blocks.
			amount = inflater.inflate(block);
			while (amount == 0 && !inflater.finished()) {
				int inputAvailable = source.read(inputBuffer, 0, inputBuffer.length);
				if (inputAvailable == END_OF_STREAM) {
					return END_OF_STREAM;
				}

				inflater.setInput(inputBuffer, 0, inputAvailable);
				amount = inflater.inflate(block);
			}
		} catch (DataFormatException e) {
			String message = e.getMessage();
			// ZipException is an IOException, so callers only handle the exception type
			// InputStream already declares.
			throw new ZipException(message == null ? "Invalid ZLIB data format" : message);
		}
		return amount != 0 ? amount : END_OF_STREAM;
	}

	public synchronized void reset() throws IOException {
		inflater.reset();
		super.reset();
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Runs in finally so the inflater's native memory is released even if super.close
			// throws.
			inflater.end();
		}
	}
}
