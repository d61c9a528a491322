/*
 * Pairs a file name with its EmbeddedContent and provides the embedded-file operations by passing
 * each one on to that content. Every method first checks whether the content is missing. If it is,
 * methods that return data give null, getSize gives 0, and saveFile and write do nothing. Both the
 * name and the content can be replaced after construction.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.support.EmbeddedContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmbeddedFile implements IEmbeddedFile {

	private String fileName;
	private EmbeddedContent stream;

	
	
	public EmbeddedFile(String fileName, EmbeddedContent stream) {
		super();
		this.fileName = fileName;
		this.stream = stream;
	}

	public void setStream(EmbeddedContent stream) {
		this.stream = stream;
	}

	public void setFileName(String name) {
		fileName = name;		 
	}
	
	
	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException {
		return stream != null ? stream.getDeflatedContents() : null;
	}

	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public String getFileName() {		
		return fileName;
	}

	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public InputStream getInputStream() throws PDFException, IOException {
		return stream != null ? stream.getInputStream() : null;
	}

	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public int getSize() throws IOException, PDFException {
		// 0 is returned both for empty content and for missing content.
		return stream != null ? stream.getSize() : 0;
	}

	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public void saveFile(File file) throws IOException, PDFException {
		if (stream != null)
			stream.saveFile(file);
	}

	/**
	 * @inheritDoc
	 *
	 */
	@Override
	public void write(OutputStream stream) throws IOException {
		if (this.stream != null)
			this.stream.write(stream);
	}
	
	@Override
	public String toString() {
		// A null name is shown as Unknown, so the text form is never null.
		return fileName != null ? fileName : "Unknown";
	}

	public byte[] getContents() throws PDFException, IOException {
		return stream != null ? stream.getContents() : null;
	}

}
