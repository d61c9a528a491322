/*
 * Supplies a file's bytes as PDF content, either copied raw to an output stream or deflated into a
 * byte array held in memory.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.support.ContentSource;
import com.solvalio.android.pdf.support.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class FileContentSource extends ContentSource {

	private int length;
	private File file;

	public FileContentSource(File file) {
		// Read once at construction and narrowed to int, so getLength returns this value even if
		// the file changes later.
		this.length = (int)file.length();
		this.file = file;
	}

    @Override
	public void write(OutputStream os) throws IOException {
		// Only the input stream is closed here; os stays open for the caller.
		FileInputStream in = new FileInputStream(file);
		try {
			StreamUtils.copy(in, os);
			os.flush();
		} finally {
			in.close();
		}
	}

    @Override
	public int getLength() throws PDFException, IOException {
		return length;
	}

    @Override
	public byte[] compress() throws PDFException, IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(buf);
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				StreamUtils.copy(in, deflater);
				// finish pushes the remaining deflated data into buf before toByteArray reads it,
				// and the outer finally closes the deflater even when reading fails.
				deflater.finish();
			} finally {
				in.close();
			}
		} finally {
			deflater.close();
		}
		return buf.toByteArray();
	}
}
