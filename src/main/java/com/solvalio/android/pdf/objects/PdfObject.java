package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;

public abstract class PdfObject
{
	/**
	 * Convert this object into a tree hierarchy.
	 * 
	 * @param keyClue
	 *            A key used to identify the parent of this node or null if it
	 *            is un-named.
	 * @return A tree node representing this object
	 * @throws PDFException
	 */
	public abstract PdfDict toNode(String keyClue) throws PDFException;

	/**
	 * Returns the content represented as a string. The exact semantic of this
	 * varies with each object type.
	 * 
	 * @return The content represented as a string
	 */
	public String getText() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Write the PDF representation of this object into a stream. Encrypting
	 * might require to know the object number and generation.
	 * 
	 * @param os
	 *            The stream for writing.
	 * @param sc
	 *            A security context that can encrypt the object for writing.
	 * @param n
	 *            The object number. If set to -1, this signals that the object
	 *            me be unencrypted.
	 * @param g
	 *            The object generation.
	 * @throws IOException
	 * @throws PDFException
	 */
	public abstract void write(CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException;

	/**
	 * Decrypt the object.
	 * 
	 * @param sc
	 *            A security context that can decrypt the object.
	 * @param n
	 *            The object number.
	 * @param g
	 *            The object generation.
	 * @throws PDFException
	 */
	public void decrypt(SecurityContext sc, int n, int g) throws PDFException {

	}

	/**
	 * Implement a equality relation on two PdfObjects based on their content,
	 * as opposed to .equals().
	 * 
	 * @param obj
	 *            Another PdfObject.
	 * @return True if both objects are equal.
	 * @throws PDFException
	 */
	public abstract boolean isEqual(PdfObject obj) throws PDFException;

	/**
	 * Return this objects value represented as a number.
	 * 
	 * @return The double value of this object or 0.0 if this object is not a
	 *         number.
	 */
	public double doubleValue() {
		return 0.0;
	}

	/**
	 * Return this objects value represented as a name.
	 * 
	 * @param key
	 *            The token that should be matched.
	 * @return True if this PdfObject is a name with a value equal to the key.
	 */
	public boolean isName(String key) {
		return false;
	}

	/**
	 * Return this objects value represented as a number.
	 * 
	 * @return The int value of this object or 0 if this object is not a number.
	 */
	public int intValue() {
		return 0;
	}

	/**
	 * Return this objects value represented as a key
	 * 
	 * @param k
	 *            The key to match
	 * @return True if this PdfObject is a key equal to k
	 */
	public boolean isKey(String k) {
		return false;
	}

	/**
	 * Returns the object this object stands for. The base implementation
	 * returns this object itself.
	 * 
	 * @return The resolved object.
	 * @throws PDFException
	 */
	public PdfObject resolve() throws PDFException
	{
		return this;
	}

	/**
	 * Returns the PDF document this object is part of, or null.
	 */
	public XRefTable getDocument ()
	{
		// Default implementation for all non document aware objects
		return null;
	}

}
