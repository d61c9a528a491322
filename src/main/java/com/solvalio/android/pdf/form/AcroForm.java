package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.xml.PdfDict;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The interactive form of a document (PDF 1.7, 12.7.2): its fields, and the import and export of
 * their values as FDF, XFDF and XDP.
 */
public interface AcroForm {
	/** The field with this full name, or null. */
	FormField getField(String name);

	/** The terminal fields (those that are not only containers), in document order. */
	Vector getFieldList();

	Vector getSignatureFields();

	/** The fields in the order their values are calculated (/CO), or null. */
	Vector getCalculationOrder();

	void resetFields() throws PDFException;

	void exportAsFDF(OutputStream os, String filePath, boolean allFields) throws PDFException, IOException;

	void exportAsFDF(String filePath, boolean allFields) throws PDFException, IOException;

	void exportAsXFDF(OutputStream os, String filePath, boolean allFields) throws PDFException;

	void exportAsXFDF(String filePath, boolean allFields) throws PDFException;

	void exportAsXDP(OutputStream os, String filePath, boolean allFields) throws PDFException, IOException;

	void exportAsXDP(String filePath, boolean allFields) throws PDFException, IOException;

	void importFDF(InputStream in) throws PDFException;

	void importFDF(String filePath) throws PDFException;

	void importXFDF(PdfDict xfdfRoot) throws PDFException;

	void importXFDF(InputStream in) throws PDFException;

	void importXFDF(String filePath) throws PDFException;

	void importXDP(InputStream in) throws PDFException, IOException;

	void importXDP(String filePath) throws PDFException, IOException;
}
