/*
 * Buffers writes to another stream and counts every byte handed to the write methods, so getCount
 * gives the total accepted so far, whether or not it has been flushed yet.
 */
package com.solvalio.android.pdf.support;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends BufferedOutputStream {
	protected long count = 0;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	public long getCount() {
		return count;
	}
	
	public void writeString( String text ) throws IOException{
		// getBytes with no charset uses the platform default encoding, so the count grows by
		// encoded bytes, not characters.
		byte[] bytes = text.getBytes( );
		write( bytes, 0 , bytes.length );
	}

	@Override
	public void write(int oneByte) throws IOException {
		++count;
		super.write(oneByte);
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
			throws IOException {
		count += length;
		super.write(buffer, offset, length);
	}
}
