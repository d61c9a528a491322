/*
 * Wraps a single boolean as a PDF object. toNode turns it into a BOOL tree node with its key and
 * value, write emits the bare keyword, and isEqual compares it only with other PdfBoolean
 * instances.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;

public class PdfBoolean extends PdfObject
{

	private boolean value;

	public PdfBoolean (boolean value)
	{
		this.value = value;
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#toNode(java.lang.String)
	 */
	@Override
	public PdfDict toNode (String keyClue) throws PDFException
	{
		PdfDict node = new PdfDict("BOOL"); //$NON-NLS-1$
		node.put("KEY", keyClue); //$NON-NLS-1$
		// The value is stored boxed as a Boolean, so readers of the VAL entry get an object rather
		// than a primitive.
		node.put("VAL", new Boolean(value)); //$NON-NLS-1$
		return node;
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#write(com.solvalio.android.pdf.support.CountingOutputStream, com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException
	{
		// A PDF boolean is the bare keyword without delimiters, and it is never encrypted, so sc,
		// n and g are ignored.
		os.writeString(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#isEqual(com.solvalio.android.pdf.objects.PdfObject)
	 */
	@Override
	public boolean isEqual (PdfObject obj)
	{
		// A PdfReference whose target is an equal boolean still compares false here, because the
		// argument is not resolved first.
		return obj instanceof PdfBoolean && value == ((PdfBoolean) obj).value;
	}

	public boolean getValue ()
	{
		return value;
	}

	@Override
	public String toString ()
	{
		return (new Boolean(value)).toString();
	}

}
