package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** A document in a file. The file is read whole, so it stays free to be overwritten. */
public class FilePDFSource extends PDFSource {
	private final File file;

	public FilePDFSource(String path) {
		this(new File(path));
	}

	public FilePDFSource(File file) {
		this.file = file;
	}

	@Override
	public PDFContent getContent() throws IOException {
		return new PDFContent(Files.readAllBytes(file.toPath()));
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		return new FileOutputStream(file, append);
	}

	@Override
	public boolean canSave() {
		return file.canWrite();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	public File getFile() {
		return file;
	}
}
